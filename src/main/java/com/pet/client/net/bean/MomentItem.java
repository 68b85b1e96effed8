/*
 * Holds one forum topic for a list row: who posted it, its subject and text, counters, the
 * attached picture names, and a prepared display text. It is Serializable so that it can be passed
 * whole between screens. The display text is left out of both Java serialization and fastjson, so
 * it has to be rebuilt after either kind of round trip.
 */
package com.pet.client.net.bean;

import android.text.SpannableString;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A forum topic in a list. attach counts the pictures named in postattach; textSp is the display text, kept out of JSON and serialization.
 */
public class MomentItem implements Serializable {
	/**
	 * The version is fixed at 1, so already-serialized copies stay readable as long as the field
	 * set stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String tid;
	private String username;
	private String nickname;
	private String avatar;
	private String subject;
	private String text;
	private String time;
	private String lable;
	/**
	 * The top flag, views and replies are kept as strings; callers have to parse them before
	 * comparing or doing arithmetic.
	 */
	private String top;
	private String views;
	private String replies;
	/**
	 * The attach count is set independently of postattach, and nothing in this class keeps it
	 * equal to postattach.size().
	 */
	private int attach;
	private ArrayList<String> postattach;
	/**
	 * Because the field is transient, a deserialized copy has it as null, and the text must be
	 * formatted again from text.
	 */
	private transient SpannableString textSp;
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getLable() {
		return lable;
	}
	public void setLable(String lable) {
		this.lable = lable;
	}
	public String getTop() {
		return top;
	}
	public void setTop(String top) {
		this.top = top;
	}
	public String getViews() {
		return views;
	}
	public void setViews(String views) {
		this.views = views;
	}
	public String getReplies() {
		return replies;
	}
	public void setReplies(String replies) {
		this.replies = replies;
	}
	public int getAttach() {
		return attach;
	}
	public void setAttach(int attach) {
		this.attach = attach;
	}
	public ArrayList<String> getPostattach() {
		return postattach;
	}
	public void setPostattach(ArrayList<String> postattach) {
		this.postattach = postattach;
	}
	/**
	 * Annotating both the getter and the setter keeps fastjson from writing or reading this
	 * property, since a SpannableString has no JSON form here.
	 */
	@JSONField(serialize = false, deserialize = false)
	public SpannableString getTextSp() {
		return textSp;
	}
	@JSONField(serialize = false, deserialize = false)
	public void setTextSp(SpannableString textSp) {
		this.textSp = textSp;
	}
}
