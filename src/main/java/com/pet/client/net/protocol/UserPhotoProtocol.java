/*
 * Parses a JSON array reply into PhotoItem objects; getPhotoUrlList returns a new list each time,
 * empty until parseJSONBody has stored a result.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.xmpp.plugin.result.PhotoItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class UserPhotoProtocol extends JSONPacket {
	private List<PhotoItem> mPhotoUrls;
	public UserPhotoProtocol(int taskId) {
		super(taskId);
	}
	
	public List<PhotoItem> getPhotoUrlList() {
		if (mPhotoUrls == null)
			return new ArrayList<PhotoItem>();
		return new ArrayList<PhotoItem>(mPhotoUrls);
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			mPhotoUrls = JSON.parseArray(resJson,
					PhotoItem.class);
		} catch (Exception e) {
			// If the array cannot be parsed, the exception is printed and mPhotoUrls keeps its
			// earlier value.
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
}
