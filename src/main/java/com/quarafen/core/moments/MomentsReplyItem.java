/*
 * Holds one reply's values through getters and setters with no checks, so any field is null until
 * it is set. The string fields keep the raw values. The two SpannableString fields are separate
 * display copies that nothing here keeps in step with subject and replyContent, so a change to one
 * needs the matching setter called as well.
 */
package com.quarafen.core.moments;

import android.text.SpannableString;

/**
 * One reply to a forum topic, as the "moments:x:reply" extension carries it. The *Sp fields hold
 * the display text with face images.
 */
public class MomentsReplyItem {

	private String from;

	private String to;

	private String packetID;

	private String tid;

	private String subject;

	private String lable;

	private String photo;

	private String momentUser;

	private String replyName;

	private String replyHead;

	private String replyContent;

	private String replyTime;

	/**
	 * It is not derived from subject; setSubject leaves it as it was.
	 */
	private SpannableString subJectSp;

	/**
	 * It is not derived from replyContent; setReplyContent leaves it as it was.
	 */
	private SpannableString replyContentSp;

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

	public String getPacketID() {
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getMomentUser() {
		return momentUser;
	}

	public void setMomentUser(String momentUser) {
		this.momentUser = momentUser;
	}

	public String getReplyName() {
		return replyName;
	}

	public void setReplyName(String replyName) {
		this.replyName = replyName;
	}

	public String getReplyHead() {
		return replyHead;
	}

	public void setReplyHead(String replyHead) {
		this.replyHead = replyHead;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}

	public SpannableString getSubJectSp() {
		// It returns the stored instance itself, so spans a caller adds to it show wherever this
		// item is displayed.
		return subJectSp;
	}

	public void setSubJectSp(SpannableString subJectSp) {
		this.subJectSp = subJectSp;
	}

	public SpannableString getReplyContentSp() {
		return replyContentSp;
	}

	public void setReplyContentSp(SpannableString replyContentSp) {
		this.replyContentSp = replyContentSp;
	}
}
