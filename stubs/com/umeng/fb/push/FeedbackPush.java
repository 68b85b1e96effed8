package com.umeng.fb.push;

import android.content.Context;

/**
 * Stand-in for Umeng feedback's push hook (no registry serves the SDK; there is no Umeng server
 * here): once initialised, it takes every custom push it is handed as a feedback reply.
 */
public class FeedbackPush {

	private static FeedbackPush instance;

	private boolean initialised;

	public static synchronized FeedbackPush getInstance(Context context) {
		if (instance == null) {
			instance = new FeedbackPush();
		}
		return instance;
	}

	public void init(boolean auto) {
		initialised = true;
	}

	public boolean dealFBMessage(FBMessage message) {
		return initialised && message != null && message.custom != null;
	}
}
