/*
 * Callback pair keyed by task id: success carries the response bytes, failure carries nothing.
 */
package com.pet.client.net;

public interface HttpResultListener extends ResultListener{
	public void onResultSuccess(final int id,final byte[] result);
	public void onResultFailure(final int id);

}
