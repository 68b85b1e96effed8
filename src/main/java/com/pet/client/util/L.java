package com.pet.client.util;

import android.util.Log;

import com.quarafen.core.XClient;
import com.quarafen.core.logger.Logger;

/**
 * The app's logger: Android's log, debug lines only while XClient.DEBUG is on.
 */
public class L extends Logger {

	@Override
	public void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	@Override
	public void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	@Override
	public void d(String tag, String msg) {
		d2(tag, msg);
	}

	public static void d2(String tag, String msg) {
		if (XClient.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
