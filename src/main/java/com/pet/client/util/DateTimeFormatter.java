package com.pet.client.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
}
