/*
 * Runs one HTTP POST on its own thread and reports the outcome to a listener. run calls
 * networkExchange, which checks connectivity, posts the bytes through onHttpAsPostResult and
 * passes the response to processResult. mState and httpException carry the outcome from the
 * request to processResult. Set the listener before start, because it is read only after the
 * request ends.
 */
package com.pet.client.net;

import android.content.Context;

import com.pet.client.util.HttpHelper;
import com.pet.client.util.NetworkHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostAsClient extends Thread{
	protected com.pet.client.net.State mState;
	private Context mContext;
	private int taskId;
	private String mUrl;
	private byte[] mPostBytes;
	private Exception httpException;
	private ResultListener resultListener;
	/**
	 * Timeouts in milliseconds: 10 s to connect and 25 s to wait for response data.
	 */
	private int HTTP_CON_TIMEOUT=10000;
	private int HTTP_READ_DTA_TIMEOUT=25000;
	private boolean running=false;
	public HttpPostAsClient(final int _taskId,String url,byte[] postBytes,Context context){
		this.mUrl=url;
		this.taskId=_taskId;
		this.mPostBytes=postBytes;
		this.mContext=context;
		mState=com.pet.client.net.State.INIT;
	}
	@Override
	public void run() {
		running=true;
			// networkExchange sets running to false at its end, so each start makes exactly one
			// exchange.
			while(running){
				networkExchange();
			}
	}
	
	void networkExchange(){
		byte[] bytes=null;
		if(NetworkHelper.isNetworkAvailable(mContext)){
			bytes=onHttpAsPostResult(mUrl, mPostBytes);
		}else{
			mState=com.pet.client.net.State.FAIL;
		}
		// This runs on both paths, so the listener also hears about an offline failure, when bytes
		// stays null.
		this.processResult(bytes);
		running=false;
	}
	
	
	private byte[] onHttpAsPostResult(String _url,byte[] bytes){
		HttpURLConnection conn = null;
		byte[] reuslt = null;
			try {
				URL url = new URL(_url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(HTTP_CON_TIMEOUT);
				conn.setReadTimeout(HTTP_READ_DTA_TIMEOUT);
				conn.setDoOutput(true);
				conn.getOutputStream().write(bytes);
				InputStream inStream = conn.getInputStream();
				reuslt = HttpHelper.readStream(inStream);
				// SUCC is set only after the whole body is read; an exception above leaves mState
				// unchanged and keeps the exception.
				mState=com.pet.client.net.State.SUCC;
			} catch (Exception e) {
				httpException=e;
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		return reuslt;
	}
	
	
	public  synchronized void processResult(final byte[] bytes) {
		ResultListener calllistener=getResultListener();
		if(calllistener instanceof DataResultListener){
			try{
				DataResultListener call=(DataResultListener)calllistener;
				// Success needs both a non-null body and SUCC; anything else goes to onResultFail
				// with the stored exception, which can be null.
				if (bytes!=null&&mState==com.pet.client.net.State.SUCC) {
					call.onResultSucc(mState,getTaskId(), bytes);
				} else {
					call.onResultFail(mState,getTaskId(), httpException);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public ResultListener getResultListener() {
		return resultListener;
	}
	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}
	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

}
