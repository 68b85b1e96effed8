/*
 * Parses a custom IQ that lists group chat rooms. Each room element becomes a MUCInfo: its account
 * attribute is used as both the account and the nickname, and its text is the room. When the
 * closing muc tag is reached, the collected rooms are handed to GroupChatManager.addAll and null
 * is returned as the IQ.
 */
package com.quarafen.core.smackext.provider;

import com.quarafen.core.groupchat.GroupChatManager;
import com.quarafen.core.smackext.MUCInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCPacketExtensionProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		int eventType = parser.getEventType();
		List<MUCInfo> _list = new ArrayList<MUCInfo>();
		while (true) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("room".equals(parser.getName())) {
					String account = parser.getAttributeValue("", "account");
					// nextText moves the parser to the room's end tag, so the next step of the
					// loop continues after this room.
					String room = parser.nextText();
					MUCInfo info = new MUCInfo();
					info.setAccount(account);
					info.setRoom(room);
					info.setNickname(account);
					_list.add(info);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("muc".equals(parser.getName())) {
					// An empty list is not passed on, so a muc element with no rooms changes
					// nothing.
					if (_list.size() > 0) {
						GroupChatManager.addAll(_list);
					}
					break;
				}
			}
			eventType = parser.next();
		}
		return null;
	}

}
