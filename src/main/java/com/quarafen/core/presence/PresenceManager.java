package com.quarafen.core.presence;

import com.quarafen.core.ClientContext;
import com.quarafen.core.XClient;
import com.quarafen.core.util.StringUtils2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.packet.MUCUser;

/**
 * Caches the latest presence for each contact and sends subscription presences; getInstance
 * returns the most recently built instance.
 */
public final class PresenceManager extends ClientContext {
	private static PresenceManager instance = null;
	XClient mXClient;
	String TAG = "PresenceManager";

	public PresenceManager(XClient client) {
		this.mXClient = client;
		instance = this;
	}

	public static PresenceManager getInstance() {
		return instance;
	}

	/**
	 * Keys are bare JIDs: updatePresence stores under the bare address of the sender, load under
	 * the roster entry user.
	 */
	private Map<String, Presence> mResterPresence = new HashMap<String, Presence>();

	@Override
	public void shutdown() {
	}

	/**
	 * 更新在线状态
	 */
	public void updatePresence(Presence _p) {
		// getPresence(account, user) and getStatusText look up by this key, so callers must pass
		// the same form.
		String _user = StringUtils.parseBareAddress(_p.getFrom());
		mResterPresence.put(_user, _p);
	}

	/**
	 * The account argument is not used; the lookup is by user only and gives null when nothing is
	 * cached.
	 */
	public Presence getPresence(String account, String user) {
		Presence mSm = mResterPresence.get(user);
		return mSm;
	}

	public String getStatusText(String account, String user) {
		Presence mSm = mResterPresence.get(user);
		// Gives an empty string when nothing is cached or no mode is set, otherwise the mode name,
		// such as "away".
		return mSm != null && mSm.getMode() != null ? mSm.getMode().name() : "";
	}

	@Override
	public void load(boolean isAuthenticated) {
		// Only after authentication, the cache is filled with the roster's current presence for
		// every entry.
		if (isAuthenticated()) {
			XClient _client = getXclient();
			XMPPConnection _xmpp = _client.getXMPPConnection();
			Roster roster = _xmpp.getRoster();
			Collection<RosterEntry> copy = roster.getEntries();
			for (RosterEntry item : copy) {
				Presence _pe = roster.getPresence(item.getUser());
				mResterPresence.put(item.getUser(), _pe);
			}
		}
	}

	public void sendSubscribe(String to) {
		XClient _client = getXclient();
		Presence send = new Presence(Presence.Type.subscribe);
		send.setTo(to);
		send.setFrom(getXMPPConnection().getUser());
		try {
			// The address is recorded in SubscribeCache only after sendPacket returns; a
			// NotConnectedException skips the recording.
			getXMPPConnection().sendPacket(send);

			SubscribeCache mSubscribeCache = _client.getSubscribeCache();
			if (mSubscribeCache != null) {
				mSubscribeCache.putSubscribeJabberId(to);
			}
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grants the contact's subscription request and records it in the same cache as outgoing
	 * requests.
	 */
	public void sendSubscribed(String to) {
		XClient _client = getXclient();
		Presence send = new Presence(Presence.Type.subscribed);
		send.setTo(to);
		send.setFrom(getXMPPConnection().getUser());
		try {
			getXMPPConnection().sendPacket(send);
			SubscribeCache mSubscribeCache = _client.getSubscribeCache();
			if (mSubscribeCache != null) {
				mSubscribeCache.putSubscribeJabberId(to);
			}
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as sendSubscribe(String), but the request text travels as a Jive property, which
	 * PresenceUtil.readAuthText reads back.
	 */
	public void sendSubscribe(String to, String _AuthText) {
		XClient _client = getXclient();
		Presence send = new Presence(Presence.Type.subscribe);
		send.setTo(to);
		send.setFrom(getXMPPConnection().getUser());
		PresenceUtil.writeAuthText(send, _AuthText);
		try {
			getXMPPConnection().sendPacket(send);

			SubscribeCache mSubscribeCache = _client.getSubscribeCache();
			if (mSubscribeCache != null) {
				mSubscribeCache.putSubscribeJabberId(to);
			}
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true if the given JID is online, and false if not.
	 * 
	 * @param jid
	 *            the JID to check.
	 * @return true if the JID is online, false if not.
	 */
	public boolean isOnline(String jid) {
		Roster roster = getXMPPConnection().getRoster();
		Presence presence = roster.getPresence(jid);
		return presence.isAvailable();
	}

	/**
	 * Returns true if the given JID is online and available, and false if not.
	 * 
	 * @param jid
	 *            the JID to check.
	 * @return true if the JID is online and available, false if not.
	 */
	public boolean isAvailable(String jid) {
		Roster roster = getXMPPConnection().getRoster();
		Presence presence = roster.getPresence(jid);
		return presence.isAvailable() && !presence.isAway();
	}

	/**
	 * Returns true if the given JID is online and available, and false if not.
	 * 
	 * @param presence
	 *            the presence of a JID.
	 * @return true if the JID is online and available, false if not.
	 */
	public boolean isAvailable(Presence presence) {
		return presence.isAvailable() && !presence.isAway();
	}

	/**
	 * Returns the Presence for a JID. If the specified user is the session
	 * user then the client's own presence is returned, otherwise the presence
	 * from the roster.
	 * 
	 * @param jid
	 *            the JID to check.
	 * @return the presence of the user.
	 */
	public Presence getPresence(String jid) {
		Presence presence;
		// The session user's own JID is answered from the client's presence rather than the
		// roster; a null jid is passed on to the roster.
		if (jid != null && jid.equals(XClient.getInstance().getJID())) {
			presence = XClient.getInstance().getPresence();
		} else {
			Roster roster = getXMPPConnection().getRoster();
			presence = roster.getPresence(jid);
		}
		return presence;
	}

	/**
	 * Returns the full JID of the roster presence for the given JID. A full
	 * JID is of the form "user@host/resource".
	 * 
	 * @param jid
	 *            the JID to check.
	 * @return the full JID taken from the roster presence.
	 */
	public String getFullyQualifiedJID(String jid) {
		Roster roster = getXMPPConnection().getRoster();
		Presence presence = roster.getPresence(jid);
		return presence.getFrom();
	}

	/**
	 * Returns the bare address (e.g user@example.com/home is converted to
	 * user@example.com) of the MUC/TB user associated with the given presence.
	 * Returns null if no address was found.
	 * 
	 * @param presence
	 *            the presence.
	 * @return the bare address (JID) of the MUC/TB associated with the presence
	 *         or null if none was found.
	 */
	public static String getJidFromMUCPresence(Presence presence) {
		// Only the first MUCUser extension counts; its item JID is reduced to the bare address.
		for (PacketExtension ext : presence.getExtensions()) {
			if (ext instanceof MUCUser) {
				MUCUser mucUser = (MUCUser) ext;
				String fullJid = mucUser.getItem().getJid();
				return StringUtils.parseBareAddress(fullJid);
			}
		}
		return null;
	}

	/**
	 * Returns true if the two presences have the same type, mode and status
	 * message; false otherwise.
	 * 
	 * @param p1
	 * @param p2
	 * @return true if presences are equal; false otherwise.
	 */
	public static boolean areEqual(Presence p1, Presence p2) {
		if (p1 == p2) {
			return true;
		} else if (p1 == null || p2 == null) {
			return false;
		}

		// Status texts compare by value, and two null statuses count as equal; priority and sender
		// are not compared.
		return ((p1.getType() == p2.getType()) && (p1.getMode() == p2.getMode()) && (p1
				.getStatus() == null ? p2.getStatus() == null : p1.getStatus()
				.equals(p2.getStatus())));
	}

	public static Presence copy(Presence presence) {
		if (presence == null)
			return null;
		// The copy keeps type, mode, status and priority only; to, from, packet ID and extensions
		// are dropped.
		Presence copy = new Presence(presence.getType());
		copy.setMode(presence.getMode());
		copy.setStatus(presence.getStatus());
		copy.setPriority(presence.getPriority());
		return copy;
	}

}
