/*
 * Holds a user's profile as returned by the user service, with every value kept as text. It is a
 * plain bean, and any parsing of the birthday, post count or times is left to its callers.
 */
package com.pet.client.net.bean;

/**
 * A user's profile as the user service sends it; icon is the avatar file name.
 */
public class UserInfo {
	/**
	 * The identifier here is userId, while FindingItem names the same kind of value username.
	 */
	private String userId;
	private String nickname;
	private String sign;
	private String sexuality;
	private String birthday;
	private String mobilephone;
	private String email;
	/**
	 * The post count is a string and needs parsing before it can be used as a number.
	 */
	private String userposts;
	private String subject;
	/**
	 * The icon update time is stored as sent, in whatever format the server uses.
	 */
	private String updateicontime;
	/**
	 * Only the file name is stored here; building the full image location is up to the caller.
	 */
	private String icon;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getSexuality() {
		return sexuality;
	}
	public void setSexuality(String sexuality) {
		this.sexuality = sexuality;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getMobilephone() {
		return mobilephone;
	}
	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getUserposts() {
		return userposts;
	}
	public void setUserposts(String userposts) {
		this.userposts = userposts;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getUpdateicontime() {
		return updateicontime;
	}
	public void setUpdateicontime(String updateicontime) {
		this.updateicontime = updateicontime;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
}
