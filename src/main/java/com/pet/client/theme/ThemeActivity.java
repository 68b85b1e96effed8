/*
 * Theme screen: on creation it inflates root_theme and sets the action bar title through the
 * shared ActivityHelper.
 */
package com.pet.client.theme;

import android.os.Bundle;

import com.pet.client.ui.BaseFragmentActivity;
import com.x.clinet.R;

/**
 * 主题
 */
public class ThemeActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_theme);
		getActivityHelper().setActionBarTitle("主题");
	}
}
