/*
 * Parses a JSON array reply into ClassRoomEntity objects; parseJSONBody stores the list and
 * getFindingList returns copies of it, so readers see an empty list until a parse has succeeded.
 */
package com.pet.client.net.protocol;

import com.alibaba.fastjson.JSON;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.bean.ClassRoomEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ClassRoomEntityProtocol extends JSONPacket {
	private List<ClassRoomEntity> mClassRoomEntities;

	public ClassRoomEntityProtocol(int taskId) {
		super(taskId);
	}

	/**
	 * 获取相关信息列表
	 */
	public List<ClassRoomEntity> getFindingList() {
		if (mClassRoomEntities == null)
			return new ArrayList<ClassRoomEntity>();

		// The copy lets callers add or remove items without changing the stored list; the entities
		// themselves are shared.
		return new ArrayList<ClassRoomEntity>(mClassRoomEntities);
	}

	@Override
	public void parseJSONBody(String resJson) {
		try {
			mClassRoomEntities = JSON.parseArray(resJson,
					ClassRoomEntity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
}
