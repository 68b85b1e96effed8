/*
 * Tracks which activities are on screen and which can be finished together, through one lazily
 * created shared instance. mShowMap holds activities from resume until pause, stop or destroy, so
 * isShow reports whether any is visible. list is filled only by addActivity and emptied by
 * RemoveAll after finishing each entry, while onDestroyActivity drops an activity from both.
 */
package com.pet.client;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PetActivityManager {

	private static PetActivityManager mPetActivityManager = null;
	private HashMap<Activity, Boolean> mShowMap = new HashMap<Activity, Boolean>();

	private List<Activity> list = new ArrayList<Activity>();

	public static final PetActivityManager getInstance() {
		if (mPetActivityManager == null) {
			mPetActivityManager = new PetActivityManager();
		}
		return mPetActivityManager;
	}

	public final boolean isShow() {
		return mShowMap.size() > 0;
	}

	public void onStopActivty(Activity activity) {

		this.mShowMap.remove(activity);
	}

	public void onPauseActivty(Activity activity) {
		this.mShowMap.remove(activity);
	}

	public void onResumeActivty(Activity activity) {
		this.mShowMap.put(activity, true);
	}

	public void onDestroyActivity(Activity activity) {
		this.mShowMap.remove(activity);
		this.list.remove(activity);
	}

	public void addActivity(Activity act){

		list.add(act);
	}
	public void RemoveAll(){

		for(int i=0;i<list.size();i++){

			list.get(i).finish();
		}
		list.clear();

	}

}
