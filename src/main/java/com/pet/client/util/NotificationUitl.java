package com.pet.client.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quarafen.core.presence.PresenceUtil;
import com.quarafen.core.util.StringUtils2;
import com.x.clinet.R;

/**
 * Status-bar notices of new chat messages and friend requests, one a peer, with the peer's
 * numeric account name as their id.
 */
public final class NotificationUitl {

	private NotificationUitl() {
	}

	/**
	 * Shows text from session; a tap opens the chat with it.
	 */
	public static void showChatMessageNotification(Context context, String session, String sessionJID, String text) {
		show(context, session, text, new Intent().setClassName(context, "com.pet.client.ui.ChatActivity")
				.putExtra("user", session));
	}

	/**
	 * Shows a friend request from jid; a tap opens it to be agreed to or rejected.
	 */
	public static void showSubscribeNotification(Context context, String jid, String authText) {
		String session = StringUtils2.parseName(jid);
		show(context, session, "申请加为宠友", new Intent().setClassName(context, "com.pet.client.ui.SubscribeActivity")
				.putExtra("user", jid).putExtra(PresenceUtil.KEY_AUTH_TEXT, authText));
	}

	private static void show(Context context, String session, String text, Intent open) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
