package com.pet.client.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * One Baidu location client for the whole app: a request starts it and asks for a fix, which
 * comes to the listener on the main thread.
 */
public final class LocationHelper {

	private static LocationClient client;

	private LocationHelper() {
	}

	public static synchronized void requestLocationAsNet(Context context, BDLocationListener listener) {
		if (client == null) {
			client = new LocationClient(context.getApplicationContext());
		}
		client.registerLocationListener(listener);
		client.start();
		client.requestLocation();
	}

	public static synchronized void unRegisterListener(BDLocationListener listener) {
		if (client != null) {
			client.unRegisterLocationListener(listener);
		}
	}

	public static synchronized void stopRequestLocation() {
		if (client != null) {
			client.stop();
		}
	}
}
