/*
 * Callback the chat manager uses to persist one sent or received message, or a batch of offline
 * messages, per chat.
 */
package com.quarafen.core.chat;

import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

public interface MessageSaveListener
{

	public abstract void onSaveChatMessage(Chat chat, Message msg);
	
	public abstract void onSaveChatOfflineMessage(Chat chat, List<org.jivesoftware.smack.packet.Message> collection);
	
}
