package com.umeng.fb.model;

/**
 * Part of the Umeng feedback stand-in (see com.umeng.fb.FeedbackAgent): one message of the
 * feedback conversation, from the user or from the developer.
 */
public class Reply {

	public final String content;

	public Reply(String content) {
		this.content = content;
	}
}
