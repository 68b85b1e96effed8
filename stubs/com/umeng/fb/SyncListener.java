package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * Part of the Umeng feedback stand-in (see FeedbackAgent): told what a sync sent and received.
 */
public interface SyncListener {

	void onReceiveDevReply(List<Reply> replies);

	void onSendUserReply(List<Reply> replies);
}
