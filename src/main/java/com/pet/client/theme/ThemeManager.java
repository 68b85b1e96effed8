/*
 * Holds action bar colors for the app's custom title bar. The constructor fills a fixed default
 * style, and loadDefaultActionBarStyle paints those defaults onto the activity's actionbar_compat
 * views. A separate style can be stored and read back through the getter and setter.
 */
package com.pet.client.theme;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.x.clinet.R;

/**
 * 主题管理器
 * 
 * @ClassName ThemeManager
 */
public final class ThemeManager {
	/**
	 * 顶部ActionBar样式
	 */
	private ActionBarStyle mActionBarStyle;
	private final ActionBarStyle mDefaultActionBarStyle = new ActionBarStyle();

	public ThemeManager() {
		// The default colors are fixed at construction, so every ThemeManager paints the same
		// defaults.
		mDefaultActionBarStyle.setBackgroundColor(Color.parseColor("#1ABC9C"));
		mDefaultActionBarStyle.setLineColor(Color.parseColor("#16A085"));
		mDefaultActionBarStyle.setTitleColor(Color.parseColor("#7F8C8D"));
	}

	public ActionBarStyle getActionBarStyle() {
		return mActionBarStyle;
	}

	public void setActionBarStyle(ActionBarStyle mActionBarStyle) {
		this.mActionBarStyle = mActionBarStyle;
	}

	public void loadActivityBackground(Activity aty) {
	}

	public void loadActionBarStyle(Activity aty) {
	}

	/**
	 * 加载默认的ActionBar样式
	 */
	public void loadDefaultActionBarStyle(Activity aty) {
		// Does nothing when the activity is null or has no actionbar_compat view.
		if (null != aty) {
			View titleLayout = aty.findViewById(R.id.actionbar_compat);
			if (null != titleLayout) {
				// Once actionbar_compat exists, the action_line and actionbar_title views inside
				// it must exist too, since they are used without null checks.
				View lineLayout = titleLayout.findViewById(R.id.action_line);
				lineLayout.setBackgroundColor(mDefaultActionBarStyle.getLineColor());
				TextView title = (TextView) titleLayout.findViewById(R.id.actionbar_title);
				title.setTextColor(mDefaultActionBarStyle.getTitleColor());
				titleLayout.setBackgroundColor(mDefaultActionBarStyle.getBackgroundColor());
			}
		}
	}
}
