/*
 * Packet extension that carries a moments reply as child values of an x element in the
 * moments:x:reply namespace; setData copies the fields of a MomentsReplyItem into it so it can be
 * attached to a packet.
 */
package com.quarafen.core.smackext;

import com.quarafen.core.moments.MomentsReplyItem;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class MomentsExtension extends DefaultPacketExtension {

	public static final String ELEMENT_NAME = "x";
	public static final String NAME_SPACE = "moments:x:reply";

	public MomentsExtension() {
		super(ELEMENT_NAME, NAME_SPACE);
	}

	public void setData(MomentsReplyItem item) {
		// Each call writes all eleven keys straight from the item, so a later call replaces the
		// values from an earlier one.
		setValue("replyName", item.getReplyName());
		setValue("replyHead", item.getReplyHead());
		setValue("replyContent", item.getReplyContent());
		setValue("replyTime", item.getReplyTime());
		setValue("momentUser", item.getMomentUser());
		setValue("tid", item.getTid());
		setValue("lable", item.getLable());
		setValue("subject", item.getSubject());
		setValue("photo", item.getPhoto());
		setValue("from", item.getFrom());
		setValue("to", item.getTo());
	}

}
