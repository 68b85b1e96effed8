/*
 * Parses a JSON object reply into a single MomentEntity and exposes it through getMoments, which
 * falls back to a fresh empty MomentEntity when nothing has been parsed.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.MomentEntity;

import java.util.List;

import org.apache.http.NameValuePair;

public class MomentEntityProrocol extends JSONPacket {
	

	 public MomentEntityProrocol(int taskId) {
		super(taskId);
	}

	private MomentEntity momentEntity;
	 
	 public MomentEntity getMoments()
	 {
		 return null == momentEntity ? new MomentEntity():momentEntity;
	 }
	@Override
	public void parseJSONBody(String resJson) {
		try {
			momentEntity = JSON.parseObject(resJson, MomentEntity.class);
		} catch (Exception e) {
			// On a parse error the previous entity, or null, is kept.
			e.printStackTrace();
		}
		
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}

}
