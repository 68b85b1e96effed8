package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Umeng feedback stand-in (see FeedbackAgent): the one feedback conversation. What the
 * user writes waits for the next sync, which sends it; with no Umeng server, a sync receives no
 * developer reply (those come as pushes).
 */
public class Conversation {

	private final List<Reply> all = new ArrayList<Reply>();
	private final List<Reply> unsent = new ArrayList<Reply>();

	synchronized void addUserReply(String content) {
		Reply reply = new Reply(content);
		all.add(reply);
		unsent.add(reply);
	}

	/** What the user has written, a line each. */
	synchronized String written() {
		StringBuilder text = new StringBuilder();
		for (Reply reply : all) {
			text.append(reply.content).append('\n');
		}
		return text.toString();
	}

	public void sync(SyncListener listener) {
		List<Reply> sent;
		synchronized (this) {
			sent = new ArrayList<Reply>(unsent);
			unsent.clear();
		}
		listener.onSendUserReply(sent);
		listener.onReceiveDevReply(new ArrayList<Reply>());
	}
}
