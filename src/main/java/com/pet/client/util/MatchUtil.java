package com.pet.client.util;

import java.util.regex.Pattern;

public final class MatchUtil {

	private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");

	private MatchUtil() {
	}

	public static boolean matchEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}
}
