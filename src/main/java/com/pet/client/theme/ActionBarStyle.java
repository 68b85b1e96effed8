package com.pet.client.theme;

/**
 * The colours of the top action bar: its background, the line under it and its title.
 */
public class ActionBarStyle {

	private int backgroundColor;
	private int lineColor;
	private int titleColor;

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getLineColor() {
		return lineColor;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}
