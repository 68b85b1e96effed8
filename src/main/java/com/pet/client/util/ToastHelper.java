package com.pet.client.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {

	private static Toast toast;

	private ToastHelper() {
	}

	/**
	 * A short toast; a new one replaces the one still showing.
	 */
	public static void showTextToast(Context context, String text) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showTextToast(Context context, int resId) {
		showTextToast(context, context.getString(resId));
	}
}
