package com.pet.client.data;

/**
 * A row of a profile list: a label, its value and an unread count (0 shows no badge).
 */
public class MineItem {

	private String title;
	private String content;
	private int nuReadNum;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getNuReadNum() {
		return nuReadNum;
	}
}
