/*
 * Save callback extending onSaveListener that receives a room's Jabber ID and its MultiUserChat
 * instance.
 */
package com.quarafen.core.groupchat;

import com.quarafen.core.listener.onSaveListener;

import org.jivesoftware.smackx.muc.MultiUserChat;

public interface onMucSaveListener extends onSaveListener {

	 public void onSaveMuc(final String roomJabberId, MultiUserChat _muc);
	
}
