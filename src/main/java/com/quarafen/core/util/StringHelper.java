package com.quarafen.core.util;

import org.jivesoftware.smack.util.StringUtils;

public class StringHelper {

	/**
	 * True when the string holds something besides white space.
	 */
	public static boolean isText(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Lower-case hex SHA-1 of the string; used as a file name and cache key.
	 */
	public static String sha1(String str) {
		return StringUtils.hash(str);
	}
}
