/*
 * Save callback receiving a contact's avatar path, hash, nickname and vCard edit time.
 */
package com.quarafen.core.listener;

public interface onSaveAvatorListener extends onSaveListener {

	void onSaveAvator(String user, String account, String avatorPath,
			String avatorHash, String nickName, String editVcardTime);

}
