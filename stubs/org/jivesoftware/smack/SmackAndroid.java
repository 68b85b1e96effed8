package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for the SmackAndroid class of the Android repackaging of Smack 4.0, which no registry
 * serves. Plain Smack needs no Android set-up, so init only hands back a handle.
 */
public class SmackAndroid {

	private static final SmackAndroid instance = new SmackAndroid();

	private SmackAndroid() {
	}

	public static SmackAndroid init(Context context) {
		return instance;
	}
}
