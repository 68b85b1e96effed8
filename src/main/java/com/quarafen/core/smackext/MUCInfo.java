package com.quarafen.core.smackext;

/**
 * A room the server lists for the user in its "muc" IQ.
 */
public class MUCInfo {

	private String account;

	private String nickname;

	private String room;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setRoom(String room) {
		this.room = room;
	}
}
