/*
 * Per-account key-value store backed by Android SharedPreferences. The file name joins the
 * account's local part with the runtime class name, so each account and each subclass gets its own
 * private file. Every put commits synchronously before it returns.
 */
package com.quarafen.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserCache {

	protected Context mContext;
	protected String mFileName;
	protected String uJID;
	protected SharedPreferences cache;

	public UserCache(String _userJID, Context context) {
		this.mContext = context;
		this.uJID = StringUtils2.parseName(_userJID);
		StringBuffer fileName = new StringBuffer();
		fileName.append(uJID);
		fileName.append("_");
		// getClass() gives the runtime class, so "user1@host" used with this base class maps to
		// the file "user1_UserCache".
		fileName.append(this.getClass().getSimpleName());
		mFileName = fileName.toString();
		cache = mContext.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
	}

	public void clearKeyAsValue(String key) {
		cache.edit().remove(key).commit();
	}

	public void putString(String k, String v) {
		cache.edit().putString(k, v).commit();
	}

	public void putInt(String k, int v) {
		cache.edit().putInt(k, v).commit();
	}

	public void putLong(String k, long v) {
		cache.edit().putLong(k, v).commit();
	}

	public void putBoolean(String k, boolean v) {
		cache.edit().putBoolean(k, v).commit();
	}

	public void putFloat(String k, float v) {
		cache.edit().putFloat(k, v).commit();
	}

	public String getString(String key, String defaut) {
		// Reads come from the in-memory preferences, so a value written by a put method above is
		// visible at once; an absent key returns the given default.
		return cache.getString(key, defaut);
	}

	public boolean getBoolean(String key, boolean defaut) {
		return cache.getBoolean(key, defaut);
	}

	public int getInt(String key, int defaut) {
		return cache.getInt(key, defaut);
	}

}
