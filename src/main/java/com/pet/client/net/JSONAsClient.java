/*
 * Wraps the HTTP client so that a successful response becomes a parsed JSONPacket. The packet
 * supplies the task id and URL; processResult runs the inherited handling first, then dispatches
 * by listener type.
 */
package com.pet.client.net;

import android.content.Context;

public class JSONAsClient extends HttpAsClient{
	private JSONPacket mJSONPacket;
	public JSONAsClient(JSONPacket jsonPacket,Context context) {
		super(jsonPacket.getTaskId(),jsonPacket.getUrl(),context);
		mJSONPacket=jsonPacket;
	}
	@Override
	public synchronized  void processResult(final byte[] bytes) {
		super.processResult(bytes);
		ResultListener calllistener=getResultListener();
		if(calllistener instanceof JsonResultListener){
			JsonResultListener call=(JsonResultListener)calllistener;
			if (bytes!=null&&mState==State.SUCC) {
				// No charset is given, so the platform default charset is used.
				String body = new String(bytes, 0, bytes.length);
                mJSONPacket.setType(Packet.Type.RESULT);
	            mJSONPacket.parseJSONBody(body);
				// The caller's own packet is filled in place and handed back.
				call.onResultSucc(mState, mJSONPacket);
			} else {
				call.onResultFail(mState, httpException);
			}
		}else if(calllistener instanceof DataResultListener){
			try{
				DataResultListener call=(DataResultListener)calllistener;
				if (bytes!=null&&mState==State.SUCC) {
					call.onResultSucc(mState,getTaskId(), bytes);
				} else {
					call.onResultFail(mState,getTaskId(), httpException);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


}
