/*
 * Holds one contact's avatar data: user, local avatar file path, photo hash, nickname, vCard edit
 * time and an id, each set and read through plain accessors. The static hasAvatar check turns the
 * stored path into a disk lookup.
 */
package com.quarafen.core.listener;

import java.io.File;

public class AvatarItem {
	private String user = "";
	private String avatorFile;
	private String avatorHash;
	private long id;

	public String getUser() {
		return this.user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public AvatarItem() {
	}

	public String getAvatorFile() {
		return avatorFile;
	}

	public void setAvatorFile(String avatorFile) {
		this.avatorFile = avatorFile;
	}

	public String getAvatorHash() {
		return avatorHash;
	}

	public void setAvatorHash(String avatorHash) {
		this.avatorHash = avatorHash;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Gives true only for a non-null item whose path is set and names an existing file; a path to
	 * a deleted file gives false.
	 */
	public static final boolean hasAvatar(AvatarItem avatar) {
		boolean r = false;
		if (avatar != null && avatar.getAvatorFile() != null) {
			File mFm = new File(avatar.avatorFile);
			r = mFm.exists();
		}
		return r;
	}

	private String nickName;
	private String editVcardTime = "";

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEditVCardTime() {
		return editVcardTime;
	}

	public void setEditVcardTime(String editVcardTime) {
		this.editVcardTime = editVcardTime;
	}
}
