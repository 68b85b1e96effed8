package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.UserInfo;
import com.umeng.fb.push.FeedbackPush;

/**
 * Stand-in for Umeng feedback (no registry serves the SDK, and there is no Umeng server here):
 * it keeps the user's details and one conversation in memory; the feedback screen is not part of
 * this stand-in.
 */
public class FeedbackAgent {

	private static final Conversation conversation = new Conversation();
	private static UserInfo userInfo;

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo info) {
		userInfo = info;
	}

	public void updateUserInfo() {
	}

	public void setWelcomeInfo(String welcome) {
	}

	public void openFeedbackPush() {
		FeedbackPush.getInstance(context).init(true);
	}

	public Conversation getDefaultConversation() {
		return conversation;
	}

	public void startFeedbackActivity() {
	}
}
