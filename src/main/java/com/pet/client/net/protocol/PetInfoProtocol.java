/*
 * Parses a JSON array reply into PetInfo objects and serves them through getPetInfoList, which
 * copies the stored list on each call and yields an empty list before any successful parse.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.PetInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PetInfoProtocol extends JSONPacket {
	private List<PetInfo> mPetInfos;
	
	public PetInfoProtocol(int taskId) {
		super(taskId);
	}

	/**
	 * 获取宠物信息列表
	 */
	public List<PetInfo> getPetInfoList() {
		if (mPetInfos == null)
			return new ArrayList<PetInfo>();

		return new ArrayList<PetInfo>(mPetInfos);
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			mPetInfos = JSON.parseArray(resJson, PetInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		// No request parameters are supplied from this class.
		return null;
	}

}
