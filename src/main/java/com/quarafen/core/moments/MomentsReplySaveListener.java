/*
 * Callback receiving a moments reply item to be saved.
 */
package com.quarafen.core.moments;

import com.quarafen.core.listener.BaseManagerInterface;

public interface MomentsReplySaveListener extends BaseManagerInterface{
	void onSaveReply(MomentsReplyItem item);
}
