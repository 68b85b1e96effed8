/*
 * Keeps the reply text, with line breaks removed, in result, and carries a PhotoItem that callers
 * set and read back.
 */
package com.pet.client.net.protocol;

import com.pet.client.net.JSONPacket;
import com.pet.xmpp.plugin.result.PhotoItem;

import java.util.List;

import org.apache.http.NameValuePair;

public class UserPhotoDelProtocol extends JSONPacket {

	private String result;
	private PhotoItem mPhotoItem;
	public UserPhotoDelProtocol(int taskId) {
		super(taskId);
	}
	public String getResult() {
		return result;
	}
	@Override
	public void parseJSONBody(String resJson) {
		if (resJson != null)
			this.result = resJson.replace("\n", "").replace("\r", "");
	}
	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
	
	public PhotoItem getPhotoItem() {
		return mPhotoItem;
	}
	public void setPhotoItem(PhotoItem mPhotoItem) {
		this.mPhotoItem = mPhotoItem;
	}
	
	

}
