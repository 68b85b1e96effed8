/*
 * Holds one user found by a directory search: the full JID given at construction, the local part
 * derived from it, an optional nickname and sign, and a stranger flag that the search code sets
 * from roster membership.
 */
package com.quarafen.core.search;

import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class SearchItem {

	private final String jid;
	private String nickName;
	private String sign;
	private boolean stranger;
	private List<String> services;
	private String userName;

	public SearchItem(String _jid) {
		jid = _jid;
		services = new ArrayList<String>();
		// parseName keeps the text before the last '@', so "user1@host/res" gives "user1"; a JID
		// without '@' is kept whole, and a null JID gives null.
		userName = StringUtils2.parseName(jid);
	}

	public String getUserName() {
		return userName;
	}

	public void addServiceItem(String item) {
		services.add(item);
	}

	public String getUser() {
		return jid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public boolean isStranger() {
		return stranger;
	}

	public void setStranger(boolean stranger) {
		this.stranger = stranger;
	}

	

}
