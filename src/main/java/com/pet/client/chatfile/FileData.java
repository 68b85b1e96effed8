package com.pet.client.chatfile;

/**
 * A file waiting for this account, as getfile.json lists it; senttime is epoch milliseconds as text.
 */
public class FileData {
	private String from;
	private String filename;
	private String desc;
	private String senttime;
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getSenttime() {
		return senttime;
	}
	public void setSenttime(String senttime) {
		this.senttime = senttime;
	}
}
