/*
 * Parses a JSON object reply into a MyMomentsEntity held in momentEntity; getMoments returns that
 * instance, or a new empty MyMomentsEntity when parsing has not succeeded.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.entity.MyMomentsEntity;
import com.pet.client.net.JSONPacket;

import java.util.List;

import org.apache.http.NameValuePair;

public class MyMomentEntityProrocol extends JSONPacket {
	

	 public MyMomentEntityProrocol(int taskId) {
		super(taskId);
	}

	private MyMomentsEntity momentEntity;
	 
	 public MyMomentsEntity getMoments()
	 {
		 return null == momentEntity ? new MyMomentsEntity():momentEntity;
	 }
	@Override
	public void parseJSONBody(String resJson) {
		try {
			momentEntity = JSON.parseObject(resJson, MyMomentsEntity.class);
		} catch (Exception e) {
			// Failures are printed and swallowed; the field keeps whatever it held before.
			e.printStackTrace();
		}
		
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}

}
