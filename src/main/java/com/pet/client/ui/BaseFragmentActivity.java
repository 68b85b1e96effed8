/*
 * Acts as the base for fragment-hosting screens. On each lifecycle step it reports the screen to
 * the shared activity manager after the framework call, starts the push agent, and records the
 * screen size in pixels for subclasses. It also hands out the screen's ActivityHelper and offers a
 * shorthand for showing toasts.
 */
package com.pet.client.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.pet.client.PetActivityManager;
import com.pet.client.util.ToastHelper;
import com.umeng.message.PushAgent;

/**
 * BaseActivity's counterpart for screens that hold fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * The manager is one shared instance that every screen using this base reports to.
	 */
	final PetActivityManager mPetActivityManager = PetActivityManager.getInstance();
	/**
	 * The helper is created along with the activity, before onCreate runs.
	 */
	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
	protected int mScreenWidth;
	protected int mScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The push agent is notified on every create of a screen, including re-creation after a
		// rotation.
		PushAgent.getInstance(this).onAppStart();
		// The size is read from the default display in onCreate, so a re-created screen sees the
		// current orientation.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A screen is added to the manager on each start, so the manager sees it again after every
		// stop and start cycle.
		mPetActivityManager.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPetActivityManager.onResumeActivty(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPetActivityManager.onPauseActivty(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPetActivityManager.onStopActivty(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager is told after the framework has finished destroying the screen.
		mPetActivityManager.onDestroyActivity(this);
	}

	protected ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}

	protected void showToast(String text) {
		ToastHelper.showTextToast(this, text);
	}
}
