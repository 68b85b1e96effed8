/*
 * Abstract per-account cache layout: it stores an account name and declares the directories a
 * subclass must resolve and create for that account.
 */
package com.quarafen.core.cache;

import java.io.File;

public abstract class Cache {
	// 用户名
	private String mAccount;

	public Cache() {
	}

	public Cache(String account) {
		mAccount = account;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}

	public String getAccount() {
		return mAccount;
	}

	public abstract void loadmakeFiles();

	public abstract File getAppFile();

	public abstract File getCardFile();

	public abstract File getAvatorFile();

	public abstract File getChatFile();
	public abstract File getPhotos();
	
	public abstract File getUserTmp();
}
