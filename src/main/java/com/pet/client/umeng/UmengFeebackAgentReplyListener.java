package com.pet.client.umeng;

/**
 * Told how many new feedback replies there are.
 */
public interface UmengFeebackAgentReplyListener {

	void onReply(int count);
}
