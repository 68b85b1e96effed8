/*
 * Parses a JSON object reply into a UserInfo and returns it from getUserInfo; a new empty UserInfo
 * stands in whenever no parse has succeeded, so callers need no null check.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.UserInfo;

import java.util.List;

import org.apache.http.NameValuePair;

public class UserInfoProtocol extends JSONPacket {

	private UserInfo mUserInfo;

	public UserInfoProtocol(int taskId) {
		super(taskId);
	}

	/**
	 * 获取用户信息
	 */
	public UserInfo getUserInfo() {
		return null == mUserInfo ? new UserInfo() : mUserInfo;
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			mUserInfo = JSON.parseObject(resJson, UserInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}

}
