package com.pet.client.util;

import com.quarafen.core.util.MessageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;

public final class DateTimeFormatter {

	private DateTimeFormatter() {
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public static String formatCurrTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
	}

	/**
	 * When a message was sent, as formatCurrTime shows it.
	 */
	public static String messageTime(Message msg, Date defaultDate) {
		return formatCurrTime(MessageUtil.messageTime(msg, defaultDate).getTime());
	}

	/**
	 * "yyyy-MM-dd" of a time in milliseconds.
	 */
	public static String formatMsgTimeNoHour(long time) {
		return formatAsDate(new Date(time));
	}

	/**
	 * "yyyy-MM-dd".
	 */
	public static String formatAsDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/**
	 * Parses "yyyyMMdd"; null when the text is not such a date.
	 */
	public static Date getDate(String text) {
		try {
			return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A list's time of a moment given in milliseconds (or seconds) as text: "刚刚" within a
	 * minute, "N分钟前" within an hour, "HH:mm" today, "昨天 HH:mm", "MM-dd" this year, else
	 * "yyyy-MM-dd"; "" when the text is no time.
	 */
	public static String msgHistoryTime(String time) {
		long ms;
		try {
			ms = Long.parseLong(time.trim());
		} catch (RuntimeException e) {
			return "";
		}
		if (ms < 100000000000L) {
			ms *= 1000;
		}
		long now = System.currentTimeMillis();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		if (now - ms >= 0 && now - ms < 60000) {
			return "刚刚";
		}
		if (now - ms >= 0 && now - ms < 3600000) {
			return (now - ms) / 60000 + "分钟前";
		}
		String hour = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
		if (ms >= today.getTimeInMillis() && ms < today.getTimeInMillis() + 86400000L) {
			return hour;
		}
		if (ms >= today.getTimeInMillis() - 86400000L && ms < today.getTimeInMillis()) {
			return "昨天 " + hour;
		}
		if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd", Locale.US).format(new Date(ms));
		}
		return formatAsDate(new Date(ms));
	}
}
