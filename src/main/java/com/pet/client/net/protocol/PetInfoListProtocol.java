/*
 * Parses a JSON array reply into PetInfolist records; getPetInfolist returns a copy of them, and
 * an empty list while mInfolists is still null.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.PetInfolist;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PetInfoListProtocol extends JSONPacket {

	private List<PetInfolist> mInfolists;

	public PetInfoListProtocol(int taskId) {
		super(taskId);
	}

	/**
	 * 获取宠物信息列表
	 */
	public List<PetInfolist> getPetInfolist() {
		if (mInfolists == null)
			return new ArrayList<PetInfolist>();

		return new ArrayList<PetInfolist>(mInfolists);
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			mInfolists = JSON.parseArray(resJson, PetInfolist.class);
		} catch (Exception e) {
			// A bad reply does not throw to the caller; the exception is printed and the old list
			// stays.
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
}
