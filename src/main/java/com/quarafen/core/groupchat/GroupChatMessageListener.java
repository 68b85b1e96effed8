/*
 * Callback through which GroupChatManager delivers each message received in a joined room.
 */
package com.quarafen.core.groupchat;

import org.jivesoftware.smack.packet.Message;

public interface GroupChatMessageListener {
	public void onGroupChatMessage(Message _message);
}
