/*
 * Parses a JSON array reply into TouristEntity objects; parseJSONBody replaces the stored list on
 * each successful parse, and getInfoList returns a copy, or an empty list when none is stored.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.TouristEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class TouristEntityProtocol extends JSONPacket {
	private List<TouristEntity> mTouristEntities;

	public TouristEntityProtocol(int taskId) {
		super(taskId);
	}

	/**
	 * 获取相关信息列表
	 */
	public List<TouristEntity> getInfoList() {
		if (mTouristEntities == null)
			return new ArrayList<TouristEntity>();

		// Copying keeps the parsed list private; the entity objects inside it are still shared.
		return new ArrayList<TouristEntity>(mTouristEntities);
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			mTouristEntities = JSON.parseArray(resJson, TouristEntity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
}
