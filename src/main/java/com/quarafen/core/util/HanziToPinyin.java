package com.quarafen.core.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Spells names in pinyin for the contact index.
 */
public class HanziToPinyin {

	private static final HanziToPinyin instance = new HanziToPinyin();

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static HanziToPinyin getInstance() {
		return instance;
	}

	/**
	 * The pinyin of the name's first character, upper case: its first letter, or the whole
	 * syllable when full is true. A character with no pinyin is returned as it is.
	 */
	public String getNameFristPinYin(String name, boolean full) {
		char c = name.charAt(0);
		String[] pinyin = null;
		try {
			pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String spelled = pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c).toUpperCase();
		return full ? spelled : spelled.substring(0, 1);
	}
}
