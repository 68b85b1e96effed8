package com.umeng.fb.push;

/**
 * Stand-in for Umeng feedback's push message (no registry serves the SDK): the custom text of a
 * push.
 */
public class FBMessage {

	final String custom;

	public FBMessage(String custom) {
		this.custom = custom;
	}
}
