package com.pet.client.chatfile;

import org.jivesoftware.smack.Chat;

/**
 * A chat file in ChatFileManagerImpl's queue: one to upload (Send), or a look for files sent to this account (Download). mine is the MIME type; desc "length:<seconds>" for voice.
 */
public class ChatFileEntity {
	public enum Type {
		Send, Download
	}

	private Type type;
	private Chat chat;
	private String file;
	private String from;
	private String to;
	private String desc;
	private String mine;
	private String length;
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	public Chat getChat() {
		return chat;
	}
	public void setChat(Chat chat) {
		this.chat = chat;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getMine() {
		return mine;
	}
	public void setMine(String mine) {
		this.mine = mine;
	}
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}
}
