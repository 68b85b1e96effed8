package com.umeng.fb.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Umeng feedback stand-in (see com.umeng.fb.FeedbackAgent): the user's contact
 * details sent with feedback.
 */
public class UserInfo {

	private Map<String, String> contact = new HashMap<String, String>();

	public Map<String, String> getContact() {
		return contact;
	}

	public void setContact(Map<String, String> contact) {
		this.contact = contact;
	}
}
