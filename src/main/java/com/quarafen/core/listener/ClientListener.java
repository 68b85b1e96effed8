/*
 * Callbacks for connection changes and for authorization success or failure.
 */
package com.quarafen.core.listener;

public interface ClientListener extends BaseManagerInterface {

	void onConnected();

	void onDisconnect();

	void onConnection();

	void onAuthorized(boolean registered);

	void onAuthorizFail(Exception e);

}
