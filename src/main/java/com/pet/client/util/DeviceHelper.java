package com.pet.client.util;

import android.content.Context;
import android.os.Vibrator;

public final class DeviceHelper {

	private DeviceHelper() {
	}

	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
