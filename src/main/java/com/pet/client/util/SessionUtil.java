/*
 * Returns the unparsed id of the party that isn't the account, comparing names parsed by
 * StringUtils2.parseName, or an empty string when neither matches.
 */
package com.pet.client.util;

import com.quarafen.core.util.StringUtils2;

/**
 * 会话工具类
 * 
 */
public final class SessionUtil {
	public static String getSessionJID(String acount, String _from, String _to) {
		String _account = StringUtils2.parseName(acount);
		String from = StringUtils2.parseName(_from);
		String to = StringUtils2.parseName(_to);
		String session = "";
		if (_account.equals(from)) {
			session = _to;
		} else if (_account.equals(to)) {
			session = _from;
		}
		return session;
	}
}
