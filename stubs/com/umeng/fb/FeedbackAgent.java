package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.model.UserInfo;
import com.umeng.fb.push.FeedbackPush;

/**
 * Stand-in for Umeng feedback (no registry serves the SDK, and there is no Umeng server here):
 * it keeps the user's details and one conversation in memory, and its feedback screen is
 * ConversationActivity.
 */
public class FeedbackAgent {

	static final Conversation conversation = new Conversation();
	static String welcome = "";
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

	public void setWelcomeInfo(String welcomeInfo) {
		welcome = welcomeInfo;
	}

	public void openFeedbackPush() {
		FeedbackPush.getInstance(context).init(true);
	}

	public Conversation getDefaultConversation() {
		return conversation;
	}

	public void startFeedbackActivity() {
		context.startActivity(new Intent(context, ConversationActivity.class));
	}
}
