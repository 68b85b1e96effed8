/*
 * Stores the reply text, trimmed, as a user name rather than parsing JSON; getUserName returns it
 * or an empty string.
 */
package com.pet.client.net.protocol;

import com.pet.client.net.JSONPacket;

import java.util.List;

import org.apache.http.NameValuePair;

public class UserNameProtocol extends JSONPacket {

	private String mUsername;

	public UserNameProtocol(int taskId) {
		super(taskId);
	}

	/**
	 * 获取用户名
	 */
	public String getUserName() {
		return mUsername == null ? "" : mUsername;
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			// A null reply throws here and is caught, leaving mUsername as it was.
			mUsername = resJson.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}

}
