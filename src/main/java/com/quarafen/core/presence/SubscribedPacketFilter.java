/*
 * Packet filter admitting only presences of the four subscription types, subscribe, subscribed,
 * unsubscribe and unsubscribed, alongside PresenceStatusFilter's status types.
 */
package com.quarafen.core.presence;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public final class SubscribedPacketFilter implements PacketFilter {


    @Override
    public boolean accept(Packet packet) {
        boolean accepted;
        if (Presence.class.isInstance(packet)) {
            Presence _pe = (Presence) packet;
            // The chained ternaries test the four types in turn; any other presence type, such as
            // available, yields false.
            accepted = _pe.getType() == Presence.Type.subscribe ? Boolean.TRUE :
                    _pe.getType() == Presence.Type.subscribed ? Boolean.TRUE :
                            _pe.getType() == Presence.Type.unsubscribe ? Boolean.TRUE :
                                    _pe.getType() == Presence.Type.unsubscribed ? Boolean.TRUE :
                                            Boolean.FALSE;
        } else {
            accepted = Boolean.FALSE;
        }
        return accepted;
    }
}
