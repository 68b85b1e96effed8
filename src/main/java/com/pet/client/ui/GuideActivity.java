/*
 * Shows a three-page guide in a ViewPager whose adapter hands out views inflated once up front.
 * The button on the last page records that the guide was seen, opens the tourist screen and closes
 * this one, so back does not return to it.
 */
package com.pet.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pet.client.util.SPHelper;
import com.x.clinet.R;

/**
 * The first run's guide: three pages; the last one's button marks the guide as seen and opens
 * the tourist screen.
 */
public class GuideActivity extends Activity {

	private static final int[] PAGES = { R.layout.guide_one, R.layout.guide_two, R.layout.guide_three };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_guide);
		// Inflated once and reused: the adapter adds and removes these same views, so a page keeps
		// its listener and state when the pager drops and rebuilds it.
		final View[] pages = new View[PAGES.length];
		for (int i = 0; i < PAGES.length; i++) {
			pages[i] = getLayoutInflater().inflate(PAGES[i], null);
		}
		pages[PAGES.length - 1].findViewById(R.id.startapp_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SPHelper.setGuided(GuideActivity.this);
				startActivity(new Intent(GuideActivity.this, TouristActivity.class));
				finish();
			}
		});
		((ViewPager) findViewById(R.id.viewpager)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity works because instantiateItem returns the view itself as the key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
