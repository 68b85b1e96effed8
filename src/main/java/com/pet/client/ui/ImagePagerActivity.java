/*
 * Shows a list of image addresses as pages of ImageDetailFragment, with an indicator fed the
 * 1-based page number and the page count. The start page comes from the intent, or from the saved
 * state after recreation, and is clamped to the list before use.
 */
package com.pet.client.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.pet.client.ui.fragment.ImageDetailFragment;
import com.x.clinet.R;

import java.util.ArrayList;

/**
 * Pictures shown full screen, one a page: extra "image_urls" (the addresses) and "image_index"
 * (the first page shown, from 0).
 */
public class ImagePagerActivity extends BaseFragmentActivity {

	private static final String STATE_POSITION = "STATE_POSITION";

	private ViewPager pager;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		@SuppressWarnings("unchecked")
		final ArrayList<String> urls = (ArrayList<String>) getIntent().getSerializableExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);
		// A saved position wins over the intent's, so recreation returns to the page last shown.
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt(STATE_POSITION);
		}
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public Fragment getItem(int position) {
				return ImageDetailFragment.newInstance(urls.get(position));
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.size()));
			}
		});
		// Clamps into 0..size-1: index 5 with three addresses gives 2, and index -1 gives 0. An
		// empty list gives 0 too, since min(index, -1) is then raised by max.
		index = Math.max(0, Math.min(index, urls.size() - 1));
		pager.setCurrentItem(index);
		// Set directly because the listener fires only on a page change, and moving to page 0,
		// where the pager already is, is not one.
		indicator.setText(getString(R.string.viewpager_indicator, index + 1, urls.size()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}
}
