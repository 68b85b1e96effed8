/*
 * Parses a JSON object reply into one PreferentialList, exposed by getPreferential; the getter
 * never returns null and creates an empty PreferentialList when parseJSONBody has not stored one.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.PreferentialList;

import java.util.List;

import org.apache.http.NameValuePair;

public class PreferentialProtocol extends JSONPacket{


	public PreferentialProtocol(int taskId) {
		super(taskId);
	}
	
	private PreferentialList preferentialList;
	public PreferentialList getPreferential()
	{
		return null == preferentialList ? new PreferentialList() : preferentialList;
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			preferentialList = JSON.parseObject(resJson, PreferentialList.class);
		} catch (Exception e) {
			// Exceptions from fastjson are only printed, leaving preferentialList unchanged.
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}

}
