/*
 * A packet whose constructor fixes the request URL and which holds a username, photo text and
 * password through plain accessors; the reply text is ignored, so nothing from the response is
 * kept.
 */
package com.pet.client.net.protocol;

import com.pet.client.net.JSONPacket;

import java.util.List;

import org.apache.http.NameValuePair;

public class UserFileuploadProtocol extends JSONPacket {
	
	
	
	private String username;
	private String phototext;
	private String password;
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhototext() {
		return phototext;
	}

	public void setPhototext(String phototext) {
		this.phototext = phototext;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserFileuploadProtocol(int taskId) {
		super(taskId);
		// Each instance starts with this endpoint already set.
		setUrl("http://www.petserver.example:9090/plugins/petlove/fileupload");
		
	}

	@Override
	public void parseJSONBody(String resJson) {
		
	}

	@Override
	public List<NameValuePair> getSendBody() {
		return null;
	}
}
