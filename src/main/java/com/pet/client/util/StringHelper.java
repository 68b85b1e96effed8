package com.pet.client.util;

import android.content.Context;

import com.quarafen.core.util.HanziToPinyin;
import com.x.clinet.R;

/**
 * The app's text helpers, beside the core's isText and sha1.
 */
public final class StringHelper extends com.quarafen.core.util.StringHelper {

	private StringHelper() {
	}

	/**
	 * The contact list's index letter of a nickname: "" for the two fixed rows, "#" for an empty
	 * name, a digit or anything whose pinyin does not start with a-z, else that letter.
	 */
	public static String getUpHeader(String name) {
		if (!isText(name) || Character.isDigit(name.charAt(0))) {
			return "#";
		}
		if (name.equals("item_groups") || name.equals("item_new_friends")) {
			return "";
		}
		String head = HanziToPinyin.getInstance().getNameFristPinYin(name, false);
		char c = head.toLowerCase().charAt(0);
		return c < 'a' || c > 'z' ? "#" : head;
	}

	/**
	 * The text in brackets of an entry such as "中国(+86)"; areaCode when there is none.
	 */
	public static String getCountryCodeBracketsInfo(String entry, String areaCode) {
		int open = entry == null ? -1 : entry.indexOf('(');
		int close = entry == null ? -1 : entry.indexOf(')', open + 1);
		return open < 0 || close < 0 ? areaCode : entry.substring(open + 1, close);
	}

	/**
	 * The text code of the face at that place of the face grid.
	 */
	public static String getFaceCode(Context context, int position) {
		return context.getResources().getStringArray(R.array.face_code)[position];
	}

	/**
	 * The text without a trailing separator.
	 */
	public static String removeLastSeparator(String text, String separator) {
		return text.endsWith(separator) ? text.substring(0, text.length() - separator.length()) : text;
	}

	/**
	 * A forum text with each face code written as the name of its image, face_000 for the first
	 * face of the grid, so that ChatFaceExpressionUtil can show it.
	 */
	public static String httpStringToFaceName(Context context, String text) {
		String[] codes = context.getResources().getStringArray(R.array.face_code);
		for (int i = 0; i < codes.length && text != null; i++) {
			text = text.replace(codes[i], String.format("face_%03d", i));
		}
		return text;
	}
}
