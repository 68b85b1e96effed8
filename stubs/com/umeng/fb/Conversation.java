package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.ArrayList;

/**
 * Part of the Umeng feedback stand-in (see FeedbackAgent): the one feedback conversation. With
 * no Umeng server, a sync sends nothing and receives no developer reply.
 */
public class Conversation {

	public void sync(SyncListener listener) {
		listener.onSendUserReply(new ArrayList<Reply>());
		listener.onReceiveDevReply(new ArrayList<Reply>());
	}
}
