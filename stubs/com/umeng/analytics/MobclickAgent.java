package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng analytics (no registry serves the SDK, and there is no analytics server
 * here): the app reports pages and sessions; nothing is kept.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
