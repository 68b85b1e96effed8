/*
 * Listens for network-change broadcasts; onReceive only keeps the Context in mContext, which
 * doLogout later reads. The constants name network types and NET_STATUS starts at -1. reLogin
 * chooses between anonymous login and the account saved through SPHelper; doLogin builds an
 * Account with fixed host, port 5222 and resource, sets it and the cache on the shared XClient,
 * records the login_status and login_tourist flags, then starts an asynchronous normal or
 * anonymous login.
 */
package com.pet.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pet.client.ClientCache;
import com.pet.client.PetApplication;
import com.pet.client.util.SPHelper;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;

import java.util.HashMap;

/**
 * 监听网络变化的广播
 */
public class NetStatusReceiver extends BroadcastReceiver {
	public static final String LOG_TAG = "NetStatusReceiver";
	/** 记录CMWAP网络类型---中国移动 */
	public static final int CMWAP = 0x2;
	/** 记录CMNET网络类型---中国移动 */
	public static final int CMNET = 0x3;
	/** 记录wifi网络类型 */
	public static final int WIFI = 0x1;
	/** 记录当前正在使用的网络类型 */
	public static int NET_STATUS = -1;

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
	}

	private void reLogin(Context context) {
		Log.d(LOG_TAG, "重新连接");
		// Defaults to true, so with no stored preference the anonymous path is taken.
		boolean login_tourist = SPHelper.readBoolean(context, "login_tourist", true);
		if (login_tourist) {
			doLogin(context, "Anonymous", "Anonymous");
		} else {
			HashMap<String, String> hashMap = SPHelper.getAccountPwd(context);
			doLogin(context, SPHelper.readString(context, "Account"), hashMap.get("pwd"));
		}
	}

	private void doLogout() {
		// Reads the Context stored by onReceive, so onReceive must have run first.
		boolean login_status = SPHelper.readBoolean(mContext, "login_status", false);
		if (login_status)
			PetApplication.getXClient().prepareAsynlogout();
		else
			Log.d(LOG_TAG, "未登录");
	}

	private void doLogin(final Context context, String userName, String password) {
		XClient client = PetApplication.getXClient();
		ClientCache cache = PetApplication.getInstance().getClientCache();

		Account mAccount = new Account();
		mAccount.setHost("im.example");
		mAccount.setUsername(userName);
		mAccount.setPassword(password);
		mAccount.setPort(5222);
		mAccount.setResource("PetClient");
		client.setCache(cache);
		client.setAccount(mAccount);
		cache.setAccount(userName);
		// The username "Anonymous" alone selects anonymous login; both flags are written before
		// the asynchronous call.
		if (userName.equals("Anonymous")) {
			PetApplication.getInstance().setTourist(true);
			SPHelper.saveBoolean(context, "login_status", true);
			SPHelper.saveBoolean(context, "login_tourist", true);
			client.prepareAsynloginAnonymously();
		} else {
			PetApplication.getInstance().setTourist(false);
			SPHelper.saveBoolean(context, "login_status", true);
			SPHelper.saveBoolean(context, "login_tourist", false);
			client.prepareAsynlogin();
		}
	}

}
