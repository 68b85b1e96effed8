package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for Umeng's update check (no registry serves the SDK, and there is no update server
 * here): no newer version is ever found.
 */
public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
