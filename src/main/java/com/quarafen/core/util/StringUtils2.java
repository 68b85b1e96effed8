/*
 * Static string and date helpers shared by the client. Shared formatters cover a UTC timestamp
 * with milliseconds, a plain "yyyy-MM-dd HH:mm:ss" form, and a trend form that uses year, month
 * and day characters. Methods that need the current time take it from TimeManager rather than the
 * device clock. The class also splits XMPP addresses, expands placeholders in a resource string
 * and hashes avatar bytes.
 */
package com.quarafen.core.util;

import android.annotation.SuppressLint;

import com.quarafen.core.time.TimeManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

@SuppressLint("SimpleDateFormat")
public class StringUtils2 {
	public static final DateFormat XEP_0082_UTC_FORMAT = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static final SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat mTrendform = new SimpleDateFormat("yyyy年MM月dd日HH:mm");

	static {
		XEP_0082_UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public  static  Date  parseXEP0082Date (String dateString)
	throws ParseException {
		// SimpleDateFormat is not thread-safe, so parsing locks on the shared instance; the other
		// shared formatters here are used without a lock.
		synchronized (XEP_0082_UTC_FORMAT) {
			return XEP_0082_UTC_FORMAT.parse(dateString);
		}
	}
	
	public static String modifyWildcards(String resource) {
		if (resource == null) {
			return "";
		}
		// %random% becomes a whole number from 0 to 1000, %system% and %version% become the OS
		// name and version with spaces removed, and %time% becomes the current local time as
		// HH:mm.
		String s1 = resource
				.replace("%random%", "" + Math.round(Math.random() * 1000))
				.replace("%system%", System.getProperty("os.name").replace(" ", ""))
				.replace("%version%", System.getProperty("os.version").replace(" ", ""));
		final Calendar cal = Calendar.getInstance();
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String s2 = s1.replace("%time%", sdf.format(cal.getTime()));
		while (s2.contains("%property{") && s2.contains("}/%"))
		{
			if (s2.contains("%property{") && s2.contains("}/%"))
			{
				// Each pass replaces the first "%property{name}/%" with the value of that system
				// property, or with the text "null" if there is none. The offset 10 skips the
				// length of "%property{", and 3 skips the length of "}/%".
				int indexofbeginning = s2.indexOf("%property{");
				int indexofending = s2.indexOf("}/%");
				String begin = s2.substring(0, indexofbeginning);
				String middle = System.getProperty(s2.substring(indexofbeginning + 10, indexofending));
				String end = s2.substring(indexofending + 3);
				s2 = begin + middle + end;
			}

		}
		return s2;
	}

	public static String formDateXMPP(Date date) {
		return form.format(date);
	}

	public static Date parseDateXMPP2(String date) throws ParseException {
		// Reads text in the trend format that formatTrendTime writes; text that
		// StringHelper.isText rejects gives null instead of a ParseException.
		return StringHelper.isText(date) ? mTrendform.parse(date) : null;
	}

	public static String formatTrendTime (String time) {
		// A null input gives the current TimeManager time in trend form; a XEP-0082 string is
		// reformatted, and a string that fails to parse is returned unchanged.
		if(time == null) {
			time = mTrendform.format(new Date (TimeManager.getInstance ().getTime()));
		} else {
			try {
				Date d = StringUtils2.parseXEP0082Date(time);
				time = mTrendform.format(d);
			} catch (ParseException e) {
				e.printStackTrace ();
			}
		}
		
		return time;
	}

	public static String formatTrendTime(Date time) {
		return time == null ? mTrendform.format(new Date(TimeManager.getInstance().getTime())) : mTrendform
				.format(time);
	}


	/**
	 * 时间处理
	 * @param date 处理的时间
	 * @return String
	 */
	public static String formatDate(Date date) {
		if(date == null) {
			return null;
		}
		SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date nowDate = new Date(TimeManager.getInstance().getTime());
		// Compares local calendar fields, so a date on the same day as the TimeManager clock shows
		// only HH:mm:ss, and a date on any other day shows the full date and time.
		if (nowDate.getDate() == date.getDate() && nowDate.getMonth() == date.getMonth()
				&& nowDate.getYear() == date.getYear()) {
			form = new SimpleDateFormat("HH:mm:ss");
		}
		return form.format(date);
	}

	public static String formateDataOfflineMessageKey(Message msg) {
		Date mTimestamp;
		// The key is the sender followed by the delay stamp in trend form, which has minute
		// precision, so messages from one sender within the same minute share a key. Without a
		// delay element, the current TimeManager time is used.
		PacketExtension pTime = msg.getExtension("delay", "urn:xmpp:delay");
		if (pTime instanceof DelayInformation) {
			mTimestamp = ((DelayInformation) pTime).getStamp();
		} else {
			mTimestamp = new Date(TimeManager.getInstance().getTime());
		}
		StringBuffer buf = new StringBuffer();
		buf.append(msg.getFrom());
		buf.append(mTrendform.format(mTimestamp));
		return buf.toString();
	}

	public static String parseBareAddress2(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		} else {
			int slashIndex = XMPPAddress.indexOf("/");
			// If there is no slash, or the slash is at index 0, the address is returned unchanged;
			// "a@b/res" gives "a@b".
			if (slashIndex <= 0) {
				return XMPPAddress;
			} else {
				return XMPPAddress.substring(0, slashIndex);
			}
		}
	}

	public static String parseName (String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		} else {
			// Uses the last '@'; an '@' at index 0 is treated as if there were none.
			int atIndex = XMPPAddress.lastIndexOf("@");
			if (atIndex <= 0) {
				return XMPPAddress;
			} else {
				return XMPPAddress.substring (0, atIndex);
			}
		}
	}

	
	public static boolean isTrue(String str){
		// Only the exact string "1" gives true; null, "", "0" and any other text give false.
		if(str!=null&&!str.equals("")&&!str.equals("0")&&str.equals("1")){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the SHA-1 digest of the bytes as hex text of 40 characters, or null when the
	 * platform lacks SHA-1.
	 */
	public static synchronized String toAvatarHash(byte date[]) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		digest.update(date);
		return StringUtils.encodeHex(digest.digest());
	}
	

}
