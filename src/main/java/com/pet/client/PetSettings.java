/*
 * Stores one account's settings in a private SharedPreferences file named after that account, so
 * switching accounts means building a new instance. The notification switches default to true when
 * unset, while the generic getFiled(key) defaults to false. Every setter commits synchronously.
 */
package com.pet.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarafen.core.util.StringUtils2;

public class PetSettings {

	private Context mContext;
	private String mAccount;
	private SharedPreferences sp;

	public PetSettings(Context mContext, String mAccount) {
		this.mContext = mContext;
		// The file name is whatever StringUtils2.parseName returns for the account plus the
		// _config suffix, so accounts that parse to the same name share a file.
		this.mAccount = StringUtils2.parseName(mAccount) + "_config";
		this.sp = mContext.getSharedPreferences(this.mAccount,
				Context.MODE_PRIVATE);
	}

	// 听筒
	public void setEarpiece(boolean b) {
		// commit() writes before returning; its success result is discarded.
		sp.edit().putBoolean("Earpiece", b).commit();
	}

	public boolean getEarpiece() {
		return sp.getBoolean("Earpiece", true);
	}

	// 声音提示
	public void setSoundAlerts(boolean b) {
		sp.edit().putBoolean("soundAlerts", b).commit();
	}

	public boolean getSoundAlerts() {
		return sp.getBoolean("soundAlerts", true);
	}

	// 震动提示
	public void setVibration(boolean b) {
		sp.edit().putBoolean("Vibration", b).commit();
	}

	public boolean getVibration() {
		return sp.getBoolean("Vibration", true);
	}

	// 是否让好友知道
	public void setShareFriends(boolean b) {
		sp.edit().putBoolean("ShareFriends", b).commit();
	}

	public boolean getShareFriends(boolean b) {
		return sp.getBoolean("ShareFriends", true);
	}

	// 通用设置
	public void setFiled(String key, String objvalue) {
		// A null value is skipped, leaving any earlier stored string in place.
		if (objvalue != null) {
			sp.edit().putString(key, objvalue).commit();
		}
	}

	public void setFiled(String key, boolean objvalue) {
		sp.edit().putBoolean(key, objvalue).commit();
	}

	public void setFiled(String key, int objvalue) {
		sp.edit().putInt(key, objvalue).commit();
	}

	public String getFiled(String key, String objvalue) {
		return sp.getString(key, objvalue);
	}

	public boolean getFiled(String key) {
		return sp.getBoolean(key, false);
	}

	public boolean getFiled(String key, boolean val) {
		return sp.getBoolean(key, val);
	}

	public int getFiled(String key, int val) {
		return sp.getInt(key, val);
	}

}
