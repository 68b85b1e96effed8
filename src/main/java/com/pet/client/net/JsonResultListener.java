/*
 * Receives either the parsed packet, or the state and the stored exception.
 */
package com.pet.client.net;

public interface JsonResultListener extends ResultListener {

	public void onResultFail(State state,Exception exception);

	void onResultSucc(State state, JSONPacket data);
}
