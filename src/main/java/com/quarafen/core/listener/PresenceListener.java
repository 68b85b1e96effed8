/*
 * Callback receiving a Smack Presence packet that signals a presence change.
 */
package com.quarafen.core.listener;

import org.jivesoftware.smack.packet.Presence;

public interface PresenceListener extends BaseManagerInterface {
	void presenceChanged(Presence presence);
}
