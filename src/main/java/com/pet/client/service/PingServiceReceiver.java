/*
 * Handles a ping broadcast: when the shared XClient is authenticated, its PingManager pings the
 * user's own server on a background task, and a NotConnectedException is only printed. Nothing is
 * sent while unauthenticated.
 */
package com.pet.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pet.client.PetApplication;
import com.quarafen.core.XClient;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.ping.PingManager;

public class PingServiceReceiver extends BroadcastReceiver{

	//发送ping心跳
	public static final String ACTION = "com.pet.client.service.PING_SERVICE";
	
	@Override
	public void onReceive(Context context, Intent i) {
		XClient _client = PetApplication.getXClient();
		if(_client.isAuthenticated()){
			final PingManager pingManager = _client.getPingManager();
			PetApplication.getInstance().runInBackground(new Runnable() {
				public void run() {
				    try {
						pingManager.pingMyServer(false);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

}
