/*
 * Packet filter admitting only presences of type available, unavailable or error; subscription
 * presences and non-presence packets are rejected.
 */
package com.quarafen.core.presence;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class PresenceStatusFilter implements PacketFilter {

	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof Presence) {
			Presence _pe = (Presence) packet;

			if (_pe.getType() == Presence.Type.available) {
				return Boolean.TRUE;
			}
			if (_pe.getType() == Presence.Type.unavailable) {
				return Boolean.TRUE;
			}
			if (_pe.getType() == Presence.Type.error) {
				return Boolean.TRUE;
			}
		}
		// Any non-presence packet, or any other presence type, ends here as false.
		return Boolean.FALSE;
	}
}
