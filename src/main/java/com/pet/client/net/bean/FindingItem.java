/*
 * Holds one entry of a nearby-user list: who the user is, the avatar file name, sex, distance and
 * pet descriptions, all as the server sends them, plus a friend flag that the client sets itself.
 * Every field is a plain get/set pair with no checks.
 */
package com.pet.client.net.bean;

import java.util.List;

/**
 * A nearby user. icon is the avatar file name; friend is set by the client.
 */
public class FindingItem {
	private String username;
	private String nickname;
	private String icon;
	private String sexuality;
	/**
	 * The distance is kept as text and is never parsed here, so any unit or formatting comes from
	 * the sender.
	 */
	private String distance;
	/**
	 * The setter stores the caller's list reference without copying it, so later changes to that
	 * list show through the getter.
	 */
	private List<String> petinfo;
	/**
	 * This stays false until setFriend is called, because nothing in the server data sets it.
	 */
	private boolean friend;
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
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getSexuality() {
		return sexuality;
	}
	public void setSexuality(String sexuality) {
		this.sexuality = sexuality;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public List<String> getPetinfo() {
		return petinfo;
	}
	public void setPetinfo(List<String> petinfo) {
		this.petinfo = petinfo;
	}
	public boolean isFriend() {
		return friend;
	}
	public void setFriend(boolean friend) {
		this.friend = friend;
	}
}
