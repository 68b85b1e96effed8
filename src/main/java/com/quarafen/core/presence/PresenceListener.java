/*
 * Handles incoming subscription presences by type and passes each one to every FriendsListener the
 * client returns. Subscribe and subscribed presences also queue a vCard fetch for the sender, and
 * a subscribed presence adds the sender to the roster before the listeners run. Other presence
 * types pass through with no effect.
 */
package com.quarafen.core.presence;

import com.quarafen.core.XClient;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.util.StringUtils2;

import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class PresenceListener implements PacketListener {
	String TAG = "PresenceListener";
	final XClient client;

	public PresenceListener(XClient xclient) {
		this.client = xclient;
	}

	@Override
	public void processPacket(Packet packet) {
		// The cast assumes only Presence packets reach this listener; anything else throws
		// ClassCastException.
		Presence p = (Presence) packet;
		if (p.getType() == Presence.Type.subscribe) {
			client.getVCardHttpManager().addToQueue(p.getFrom());
			Collection<FriendsListener> copy = client
					.getManagers(FriendsListener.class);
			for (FriendsListener f : copy) {
				f.onSubscribe(p);
			}
		} else if (p.getType() == Presence.Type.subscribed) {
			client.getVCardHttpManager().addToQueue(p.getFrom());

			ContactsManager rm = client.getRosterManager();
			rm.addUser(p.getFrom(), StringUtils2.parseName(p.getFrom()));

			Collection<FriendsListener> copy = client
					.getManagers(FriendsListener.class);
			for (FriendsListener f : copy) {
				f.onSubscribed(p);
			}

		} else if (p.getType() == Presence.Type.unsubscribed) {
			// For the two unsubscription types, an exception from a listener is printed, and the
			// listeners after it in the collection are not called.
			try {
				Collection<FriendsListener> copy = client
						.getManagers(FriendsListener.class);
				for (FriendsListener f : copy) {
					f.onUnsubscribed(p);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (p.getType() == Presence.Type.unsubscribe) {
			try {
				Collection<FriendsListener> copy = client
						.getManagers(FriendsListener.class);
				for (FriendsListener f : copy) {
					f.onUnsubscribe(p);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
