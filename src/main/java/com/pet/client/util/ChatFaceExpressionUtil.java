package com.pet.client.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.x.clinet.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows face codes in a text as the faces' images: a code is the name of its drawable ("f007" in
 * chats, "face_042" in the forum).
 */
public final class ChatFaceExpressionUtil {

	private static final String CHAT_FACES = "f0[0-9]{2}|f10[0-7]";
	private static final String MOMENT_FACES = "face_0[0-9]{2}|face_10[0-7]";

	private ChatFaceExpressionUtil() {
	}

	public static SpannableString getExpressionString(Context context, String text, String regex) {
		return getExpressionString(context, text, regex, true);
	}

	/**
	 * Each match of regex that names a drawable becomes its image, sized to the text when small
	 * is true, else at the image's own size. A code with no drawable stays text.
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex,
			boolean small) {
		SpannableString span = new SpannableString(text == null ? "" : text);
		Matcher m = Pattern.compile(regex).matcher(span);
		while (m.find()) {
			int id;
			try {
				id = R.drawable.class.getDeclaredField(m.group()).getInt(null);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(id);
			int size = small ? (int) (20 * context.getResources().getDisplayMetrics().density)
					: d.getIntrinsicWidth();
			d.setBounds(0, 0, size, size);
			span.setSpan(new ImageSpan(d), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * A forum text with its faces.
	 */
	public static SpannableString getSpannableString(Context context, String text) {
		return getExpressionString(context, text, MOMENT_FACES);
	}

	/**
	 * A one-line preview: each chat face code reads "[表情]".
	 */
	public static String updataFaceImg(String text) {
		return text.replaceAll(CHAT_FACES, "[表情]");
	}
}
