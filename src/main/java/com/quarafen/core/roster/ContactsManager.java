/*
 * Tracks the roster of the logged-in account and turns its entries into ContactItem objects for
 * display. As a RosterListener it reacts to added or deleted entries by reloading the roster,
 * re-running load, notifying every OnRefreshListener with Type.Roster, and then queuing vCard
 * fetches or deleting cached vCards. Only entries with mutual (both) subscription are returned as
 * contacts. The constructor stores itself in a static field, so getInstance returns null until one
 * is built and afterwards the most recently built instance.
 */
package com.quarafen.core.roster;

import com.quarafen.core.ClientContext;
import com.quarafen.core.XClient;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.listener.OnRefreshListener;
import com.quarafen.core.listener.Type;
import com.quarafen.core.vcard.VCardCache;
import com.quarafen.core.vcard.VCardHttpManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public final class ContactsManager extends ClientContext implements
		RosterListener {
	private static ContactsManager instance = null;
	private String TAG = "RosterManager";
	/**
	 * Starts false; load registers the listener only while this is false and the roster is
	 * non-null.
	 */
	private boolean inited = Boolean.FALSE;
	private final Roster mRoster;
	private XClient client; 

	public static final ContactsManager getInstance() {
		return instance;
	}

	public ContactsManager(Roster _roster) {
		instance = this;
		this.mRoster = _roster;
		this.client = XClient.getInstance();
	}

	public final boolean isRoster(String _jabberId) {
		Roster mRoster = getXMPPConnection().getRoster();
		RosterEntry _entry = mRoster.getEntry(_jabberId);
		// Null entry gives false; true only for mutual subscription, not for from or to alone.
		return _entry == null ? Boolean.FALSE : (_entry.getType() == RosterPacket.ItemType.both) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public final boolean isSubscribeFrom(String _jabberId) {
		Roster mRoster = getXMPPConnection().getRoster();
		RosterEntry _entry = mRoster.getEntry(_jabberId);
		return _entry == null ? Boolean.FALSE :  (_entry.getType() == RosterPacket.ItemType.from) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public final boolean isSubscribeTo(String _jabberId){
		Roster mRoster = getXMPPConnection().getRoster();
		RosterEntry _entry = mRoster.getEntry(_jabberId);
		return _entry == null ? Boolean.FALSE :  (_entry.getType() == RosterPacket.ItemType.to) ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
    public void shutdown() {
		
	}

	@Override
	public void presenceChanged(Presence presence) {
		// Presence changes are only logged; they do not trigger a reload or a refresh.
		client.d(TAG, "presenceChanged-->Type:" + presence.getType() + " From-->"
				+ presence.getFrom());
	}

	@Override
	public void entriesAdded(Collection<String> jabberIds) {
			VCardHttpManager vcm = client.getVCardHttpManager();
			// The reload and listener refresh run before the per-id vCard work, and ids are still
			// logged when no VCardHttpManager exists.
			onRosterReLoad();
			for (String jabberId : jabberIds) {
				client.d(TAG, "entriesAdded-->" + jabberId);
				if(vcm != null)
					vcm.addToQueue(jabberId);
			}
	}	
	
	@Override
	public void entriesDeleted(Collection<String> jabberIds) {
	        VCardHttpManager vcm = client.getVCardHttpManager();
			onRosterReLoad();
			for (String jabberId : jabberIds) {
				client.d(TAG, "entriesDeleted-->" + jabberId);
				// Removed contacts have their cached vCard dropped; skipped when the manager is
				// absent.
				if(vcm != null)
					vcm.deleteVCardCache(jabberId);
			}
	}
	
	private void onRosterReLoad(){
		try {
			// Reload failures are only printed; load and listener notification still run
			// afterwards.
			mRoster.reload();
		} catch (SmackException.NotLoggedInException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		this.load(false);
		// Each listener gets Type.Roster so it can refresh its roster view.
		Collection<OnRefreshListener> copy = client.getManagers(OnRefreshListener.class);
		for (OnRefreshListener listener : copy) {
			listener.onRefrensh(Type.Roster);
		}
		
	}

	@Override
	public void entriesUpdated(Collection<String> jabberIds) {
		for (String jabberId : jabberIds) {
			client.d(TAG, "entriesUpdated-->" + jabberId);
		}
	}

	@Override
	public void load(boolean isTourist) {
		VCardCache _vcardCache = XClient.getVCardCache();
		if(_vcardCache != null){
			XClient _client = getXclient();
			String _account = _client.getAccount().getUsername();
			// When a vCard cache exists, its avatar data is loaded for the logged-in account's
			// username before listener registration.
			_vcardCache.intoAvatorRaw(_account);
		}
		if (!inited && mRoster != null)
			mRoster.addRosterListener(this);
	}
	
	public Collection<ContactItem> getContacts() {
		Collection<ContactItem> _copy = new ArrayList<ContactItem>();
		// Not authenticated or no connection yields an empty list, never null.
		if(isAuthenticated()){
			XMPPConnection _xmpp = getXMPPConnection();
			if(_xmpp != null){
				Roster _roster = _xmpp.getRoster();
				Collection<RosterEntry> _entrys = _roster.getEntries();
				for (RosterEntry _entry : _entrys) {
					ContactItem _item = new ContactItem(_entry);
					// Avatar lookup is keyed by the full user id; an empty or missing nickname
					// falls back to the parsed name, so every item ends up with a header.
					AvatarItem _avatar = VCardHttpManager.getInstance().getAvatarItem(_entry.getUser());
					if(_avatar != null){
						_item.setAvatorFile(_avatar.getAvatorFile());
						if(null != _avatar.getNickName() && !_avatar.getNickName().equals("")){
							_item.setNickName(_avatar.getNickName());
						}else{
							_item.setNickName(_item.getName());
						}
					}else{
						_item.setNickName(_item.getName());
					}
					// Items are built for every entry, but only mutual subscriptions are added;
					// every entry is still logged.
					if(_entry.getType() == RosterPacket.ItemType.both)
						_copy.add(_item);
					d(TAG, "user: "+_entry.getUser()+"type--> "+_entry.getType().name());
				}
				return _copy;
			}	
		}
		return _copy;
	}
	
	public Map<String, ContactItem> getContactsAsMap(){
		Map<String, ContactItem> map = new HashMap<String, ContactItem>();
		if(isAuthenticated()){
			VCardCache _vcardCache = XClient.getVCardCache();
			XMPPConnection _xmpp = getXMPPConnection();
			if(_xmpp != null){
				Roster _roster = _xmpp.getRoster();
				Collection<RosterEntry> _entrys = _roster.getEntries();
				for (RosterEntry _entry : _entrys) {
					ContactItem _item = new ContactItem(_entry);
					if(_vcardCache != null){
						// Unlike getContacts, avatars come from the vCard cache keyed by the
						// parsed name, and no nickname is set, so these items have no header.
						AvatarItem _avatar = _vcardCache.getAvatar(_item.getName());
						if(_avatar != null){
							_item.setAvatorFile(_avatar.getAvatorFile());
						}
					}
					if(_entry.getType() == RosterPacket.ItemType.both)
						map.put(_item.getName(), _item);
				}
				return map;
			}	
		}
		return map;
	}
	
	public boolean addGroup(String groupName){
		boolean result = false;
		if (isAuthenticated()) {
			try {
				getXMPPConnection().getRoster().createGroup(groupName);
				client.d(TAG, "addGroup-->" + groupName + "--create succ");
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean addUser(String userName,String name) {
		boolean result = false;
		if (isAuthenticated()) {
			try {
				getXMPPConnection().getRoster().createEntry(userName, name, null);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean addUser(String userName, String name, String groupName) {
		boolean result = false;
		if (isAuthenticated()) {
			try {
				// A subscribed presence is sent to the full id before the entry is created in the
				// single given group; e.g. user "bob" on service "host" becomes "bob@host".
				Presence subscription = new Presence(Presence.Type.subscribed);
				String jid = userName + "@"
						+ getXMPPConnection().getServiceName();
				subscription.setTo(jid);
				getXMPPConnection().sendPacket(subscription);
				getXMPPConnection().getRoster().createEntry(jid, name,
						new String[] { groupName });
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean removeUser(String userName) {
		boolean result = false;
		if (isAuthenticated()) {
			try {
				RosterEntry entry;
				// A bare name gets "@" plus the service name; if that finds no entry, the lookup
				// is retried with the name exactly as given.
				if (!userName.contains("@"))
					entry = getXMPPConnection().getRoster().getEntry(userName
							+ "@" + getXMPPConnection().getServiceName());
				else
					entry = getXMPPConnection().getRoster().getEntry(userName);
				if (entry == null) {
					entry = getXMPPConnection().getRoster().getEntry(userName);
				}
				getXMPPConnection().getRoster().removeEntry(entry);
				// After removal the roster is reloaded and listeners are notified, as for
				// server-side deletions.
				onRosterReLoad();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
