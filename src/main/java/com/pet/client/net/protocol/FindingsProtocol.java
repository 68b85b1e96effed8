/*
 * Parses a JSON array reply into FindingItem objects and keeps the result for getFindingList,
 * which never returns null: before any successful parse it gives a fresh empty list.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.FindingItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class FindingsProtocol extends JSONPacket {
	private List<FindingItem> mFindings;

	public FindingsProtocol(int taskId) {
		super(taskId);
	}

	/**
	 * 获取相关信息列表
	 */
	public List<FindingItem> getFindingList() {
		if (mFindings == null)
			return new ArrayList<FindingItem>();

		return new ArrayList<FindingItem>(mFindings);
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			mFindings = JSON.parseArray(resJson, FindingItem.class);
		} catch (Exception e) {
			// A malformed reply is only printed; mFindings keeps its earlier value.
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
}
