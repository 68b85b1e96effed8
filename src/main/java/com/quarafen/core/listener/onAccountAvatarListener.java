/*
 * Callback with no arguments, for a change of the account's avatar.
 */
package com.quarafen.core.listener;

public interface onAccountAvatarListener extends BaseManagerInterface {

	/**
	 * 头像改变
	 */
	void onAccountAvatarChage();

}
