package com.pet.client.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.x.clinet.R;

/**
 * Status-bar notices of new chat messages, one a conversation, with the peer's numeric account
 * name as their id.
 */
public final class NotificationUitl {

	private NotificationUitl() {
	}

	/**
	 * Shows text from session; a tap opens the chat with it.
	 */
	public static void showChatMessageNotification(Context context, String session, String sessionJID, String text) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = new Intent().setClassName(context, "com.pet.client.ui.ChatActivity")
				.putExtra("user", session).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, Integer.valueOf(session), open,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(session)
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		nm.notify(Integer.valueOf(session), notification);
	}

	public static void clearAllNotification(Context context, Integer id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}
}
