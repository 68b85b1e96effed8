/*
 * Parses a JSON array reply into MomentsCategories items; parseJSONBody fills the list from the
 * reply text, and getMomentsCategories then returns a copy, or an empty list if parsing never
 * succeeded.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.MomentsCategories;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class MomentsCategoriesProtocol extends JSONPacket {

	private List<MomentsCategories> momentsCategories;

	public MomentsCategoriesProtocol(int taskId) {
		super(taskId);
	}

	public List<MomentsCategories> getMomentsCategories() {
		if (momentsCategories == null)
			return new ArrayList<MomentsCategories>();
		// Each call returns a new ArrayList, so callers may sort or filter it freely without
		// affecting later calls.
		return new ArrayList<MomentsCategories>(momentsCategories);
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			momentsCategories = JSON.parseArray(resJson, MomentsCategories.class);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
}
