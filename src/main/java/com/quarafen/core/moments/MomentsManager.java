/*
 * Sends moments reply messages to contacts over the client's XMPP connection, reusing one Smack
 * Chat per recipient. The constructor sets the static instance, so getInstance gives null until
 * one is built and then the latest one. sendMessage looks up a cached chat in createChatMap, or
 * creates one through SingleChatManager, registers this object as its message listener and caches
 * it, then sends a message whose body is "moment:x:reply" and whose MomentsExtension carries the
 * reply item.
 */
package com.quarafen.core.moments;

import com.quarafen.core.ClientContext;
import com.quarafen.core.XClient;
import com.quarafen.core.chat.SingleChatManager;
import com.quarafen.core.smackext.MomentsExtension;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public class MomentsManager extends ClientContext implements MessageListener {
	private static MomentsManager instance = null;
	String TAG = "MomentsManager";
	final XClient mXClient;

	public MomentsManager(XClient client) {
		instance = this;
		mXClient = XClient.getInstance();
	}

	public static MomentsManager getInstance() {
		return instance;
	}

	@Override
	public void load(boolean isAuthenticated) {
	}

	@Override
	public void shutdown() {
	}

	private Map<String, Chat> createChatMap = new HashMap<String, Chat>();

	@Override
	public void processMessage(Chat chat, Message message) {

	}

	/**
	 * Does nothing unless the client exists and its connection is present and connected; a send
	 * that fails with NotConnectedException is only printed.
	 */
	public void sendMessage(String user, MomentsReplyItem item) {
		if (mXClient == null)
			return;
		if (mXClient.getXMPPConnection() == null)
			return;
		if (!mXClient.getXMPPConnection().isConnected())
			return;
		Chat _chat = createChatMap.get(user);
		if (_chat != null) {
			try {
				MomentsExtension extension = new MomentsExtension();
				extension.setData(item);

				Message send = new Message(user);
				send.setBody("moment:x:reply");
				send.setFrom(mXClient.getXMPPConnection().getUser());
				send.addExtension(extension);

				_chat.sendMessage(send);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		} else {
			SingleChatManager _cm = SingleChatManager.getInstance();
			Chat $chat = _cm.createChat(user);
			$chat.addMessageListener(this);
			// The new chat is cached before sending, so a failed first send still leaves it in the
			// map for later calls to the same user.
			createChatMap.put(user, $chat);
			try {
				MomentsExtension extension = new MomentsExtension();
				extension.setData(item);

				Message send = new Message(user);
				send.setBody("moment:x:reply");
				send.setFrom(mXClient.getXMPPConnection().getUser());
				send.addExtension(extension);

				$chat.sendMessage(send);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

}
