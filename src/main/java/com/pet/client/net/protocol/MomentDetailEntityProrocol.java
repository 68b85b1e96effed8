/*
 * Parses a JSON object reply into one MomentsDetailEntity, which getMomentsDetail returns; until
 * parseJSONBody succeeds, the getter builds a new empty entity on each call.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.entity.MomentsDetailEntity;
import com.pet.client.net.JSONPacket;

import java.util.List;

import org.apache.http.NameValuePair;

public class MomentDetailEntityProrocol extends JSONPacket {
	

	 public MomentDetailEntityProrocol(int taskId) {
		super(taskId);
	}

	private MomentsDetailEntity momentsDetailEntity;
	 
	 public MomentsDetailEntity getMomentsDetail()
	 {
		 // The stored entity itself is returned, not a copy, so changes a caller makes to it stay
		 // in this packet.
		 return null == momentsDetailEntity ? new MomentsDetailEntity() : momentsDetailEntity;
	 }


	@Override
	public void parseJSONBody(String resJson) {
		try {
			momentsDetailEntity = JSON.parseObject(resJson, MomentsDetailEntity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}

}
