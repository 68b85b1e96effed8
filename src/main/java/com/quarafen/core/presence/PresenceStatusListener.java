/*
 * Processes status presences: each is cached in the PresenceManager, and when isAvatarUpdate
 * judges the sender's avatar stale, the cached vCard is deleted and a fresh fetch is queued.
 * isAvatarUpdate checks in a fixed order: a vcard-time property, then a vcard-temp:x:update photo
 * hash, then a moments reply extension, which getData turns into a MomentsReplyItem handed to each
 * registered MomentsReplySaveListener.
 */
package com.quarafen.core.presence;

import com.quarafen.core.XClient;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.moments.MomentsReplyItem;
import com.quarafen.core.moments.MomentsReplySaveListener;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.vcard.VCardHttpManager;

import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class PresenceStatusListener implements PacketListener {
	XClient client;

	public PresenceStatusListener(XClient _client) {
		this.client = _client;
	}

	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
		Presence _p = (Presence) packet;
		PresenceManager _pm = client.getPresenceManager();
		if (_pm != null) {
			_pm.updatePresence(_p);
		}
		if (isAvatarUpdate(_p, client)) {
			// The cache entry is deleted before the fetch is queued; an exception from either call
			// is printed, and the presence stays cached.
			try {
				XClient.getInstance().getVCardHttpManager()
						.deleteVCardCache(_p.getFrom());
				XClient.getInstance().getVCardHttpManager()
						.addToQueue(_p.getFrom());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static boolean isAvatarUpdate(Presence p, XClient client) {
		Object timestamp = JivePropertiesManager.getProperty(p, "vcard-time");
		// A vcard-time property decides alone: true unless the stored item has the same non-empty
		// edit time. Stored "100" and incoming "100" give false; stored "" or no stored item give
		// true, and the later checks never run.
		if (timestamp != null) {
			VCardHttpManager _vm = client.getVCardHttpManager();
			AvatarItem _item = _vm.getAvatarItem(p.getFrom());
			if (_item != null) {
				String _time = (String) timestamp;
				if (StringHelper.isText(_item.getEditVCardTime())) {
					if (_time.equals(_item.getEditVCardTime())) {
						return Boolean.FALSE;
					}
				}
			}
			return Boolean.TRUE;
		}

		PacketExtension packetExtension = (PacketExtension) p.getExtension("x",
				"vcard-temp:x:update");
		if (packetExtension != null
				&& packetExtension instanceof DefaultPacketExtension) {
			DefaultPacketExtension o = (DefaultPacketExtension) packetExtension;
			VCardHttpManager cvm = client.getVCardHttpManager();
			String hash = o.getValue("photo");

			// A photo hash the VCardHttpManager doesn't know counts as a new avatar; a known hash
			// or no photo value falls through to the moments check.
			if (hash != null && !cvm.hasAvatar(hash)) {
				return Boolean.TRUE;
			}
		}

		PacketExtension momentsExtension = (PacketExtension) p.getExtension(
				"x", "moments:x:reply");
		if (momentsExtension != null
				&& momentsExtension instanceof DefaultPacketExtension) {
			DefaultPacketExtension m = (DefaultPacketExtension) momentsExtension;
			MomentsReplyItem item = getData(m);
			// The reply takes the presence's packet ID; listeners are notified as a side effect of
			// this check, which still returns false.
			item.setPacketID(p.getPacketID());

			Collection<MomentsReplySaveListener> copy = client
					.getManagers(MomentsReplySaveListener.class);
			for (MomentsReplySaveListener f : copy) {
				f.onSaveReply(item);
			}
			return Boolean.FALSE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Copies eleven named child values of the extension, such as replyName, tid and to, into a new
	 * item, one setter each.
	 */
	public static MomentsReplyItem getData(DefaultPacketExtension extension) {
		MomentsReplyItem item = new MomentsReplyItem();
		item.setReplyName(extension.getValue("replyName"));
		item.setReplyHead(extension.getValue("replyHead"));
		item.setReplyContent(extension.getValue("replyContent"));
		item.setReplyTime(extension.getValue("replyTime"));
		item.setMomentUser(extension.getValue("momentUser"));
		item.setTid(extension.getValue("tid"));
		item.setLable(extension.getValue("lable"));
		item.setSubject(extension.getValue("subject"));
		item.setPhoto(extension.getValue("photo"));
		item.setFrom(extension.getValue("from"));
		item.setTo(extension.getValue("to"));
		return item;
	}

}
