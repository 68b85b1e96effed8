/*
 * Collects everything a new user enters at registration, including the location and the login
 * type. Because the JSON keys come from the bean property names, renaming any getter or setter
 * changes what the server receives.
 */
package com.pet.client.net.bean;

/**
 * Registration data sent as userdata; its property names are the JSON keys.
 */
public class PetLoveUser {
	private String uid;
	private String avatar;
	private String birthday;
	/**
	 * The creation time is a string, and nothing here fills it in automatically.
	 */
	private String createtime;
	/**
	 * Latitude and longitude default to 0.0 when they are never set, so an unset location is sent
	 * as 0,0 rather than left out.
	 */
	private double latitude;
	private double longitude;
	/**
	 * The login type defaults to 0 when it is never set.
	 */
	private int loginType;
	private String mobilephone;
	private String nickname;
	/**
	 * The password is stored exactly as given, and this class neither hashes nor checks it.
	 */
	private String password;
	private String sexuality;
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public int getLoginType() {
		return loginType;
	}
	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}
	public String getMobilephone() {
		return mobilephone;
	}
	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSexuality() {
		return sexuality;
	}
	public void setSexuality(String sexuality) {
		this.sexuality = sexuality;
	}
}
