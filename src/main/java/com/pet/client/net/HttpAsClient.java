/*
 * Runs one HTTP exchange (GET or POST) per run() and reports the outcome to a listener, plus
 * static helpers that save an APK to external storage, fetch PNG bytes, upload a file as multipart
 * and read a stream to its end. run() sets running, resets mCount and calls networkExchange, which
 * checks connectivity, dispatches on the request-method byte and then clears running, so the loop
 * makes a single pass. The request methods share mState, httpException, mCount and running with
 * processResult, which reads them afterwards. A listener must be set before run(), or the result
 * is dropped.
 */
package com.pet.client.net;

import android.content.Context;
import android.os.Environment;

import com.pet.client.util.HttpHelper;
import com.pet.client.util.NetworkHelper;
import com.quarafen.core.time.TimeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpAsClient implements Runnable {

	/**
	 * Base timeouts in milliseconds; the static helpers scale them, so the APK download uses 3000
	 * and 5000 ms (30000/10, 60000/12) and the PNG fetch uses 55000 and 55000 ms (30000+25000,
	 * 60000-5000).
	 */
	private static final int TIMEOUT_COMMECTION = 30000;
	private static final int TIMEOUT_SOCKET = 60000;

	/**
	 * Last failure recorded by a request; processResult chooses the failure callback whenever this
	 * is non-null.
	 */
	protected Exception httpException = null;
	/**
	 * Loop flag for run(); cleared at the end of every networkExchange pass and also by the
	 * request catch blocks.
	 */
	boolean running = false;

	/**
	 * Compared against REQUEST_MOETHOD in networkExchange; any other value sends no request and
	 * leaves the result bytes null.
	 */
	public static final byte REQUEST_MOETHOD_GET = 0x01;
	public static final byte REQUEST_MOETHOD_POST = 0x02;

	/**
	 * Both constructors set this to 2, which equals REQUEST_MOETHOD_POST.
	 */
	private byte REQUEST_MOETHOD;

	static String TAG = HttpAsClient.class.getSimpleName();
	private Context mContext;
	private String mUrl;
	private int mTaskId;
	private String sendData = null;
	private boolean debug = true;
	// 异步接口回调
	private ResultListener resultListener;
	private String mEncode = "utf-8";

	/**
	 * INIT at construction, then set to SUCC, FAIL or NONET by networkExchange or a request
	 * method.
	 */
	protected State mState;

	/**
	 * Request attempts since run() began; run() resets it to 0.
	 */
	int mCount;

	public HttpAsClient(int taskId, String url, Context context) {
		this.mTaskId = taskId;
		this.mUrl = url;
		this.mContext = context;
		REQUEST_MOETHOD = 2;
		this.mState = State.INIT;
	}

	/**
	 * Same as the first constructor, with a body that doRequestPost sends.
	 */
	public HttpAsClient(int taskid, String url, Context context, String send) {
		this.mTaskId = taskid;
		this.mUrl = url;
		this.mContext = context;
		REQUEST_MOETHOD = 2;
		this.sendData = send;
		this.mState = State.INIT;
	}

	public static void closeIO(InputStream is) {
		if (is != null)
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	/**
	 * Reads the stream to its end and always closes it in the finally block. When available()
	 * reports len > 0, up to len bytes are read into a fixed buffer, then the rest is drained in
	 * 512-byte chunks, because available() is only an estimate; for example, with available 100
	 * and 700 bytes in total, 100 are read first and 600 follow in chunks.
	 */
	public static byte[] readStreamForBytes(InputStream is) throws IOException {
		try {
			byte[] byteBuffer;
			int len = is.available();
			if (len > 0) {
				byteBuffer = new byte[len];
				int count = 0;
				int off = 0;
				while (off < len && (count = is.read(byteBuffer, off, len - off)) > 0) {
					off += count;
				}
				ByteArrayOutputStream rest = new ByteArrayOutputStream();
				rest.write(byteBuffer, 0, off);
				byte[] b = new byte[512];
				while ((count = is.read(b)) != -1) {
					rest.write(b, 0, count);
				}
				byteBuffer = rest.toByteArray();
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[512];
				while (true) {
					int count = is.read(b);
					if (count < 0)
						break;
					bos.write(b, 0, count);
				}
				byteBuffer = bos.toByteArray();
				if (bos != null)
					bos.close();
			}
			return byteBuffer;
		} finally {
			is.close();
		}
	}

	/**
	 * Returns the saved file's path. It returns null for a null url, the literal string "null", a
	 * non-200 status or any exception.
	 */
	public static String doHttpRequestGetApk(String url) {
		String filePath = "";
		if (url != null && !url.equals("null")) {
			InputStream in = null;
			FileOutputStream fileOutputStream = null;
			try {

				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_COMMECTION / 10);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET / 12);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(url);
				HttpResponse response = httpclient.execute(request);
				if (response.getStatusLine().getStatusCode() != 200) {
					request.abort();
					return null;
				}
				HttpEntity mEntity = response.getEntity();
				in = mEntity.getContent();

				// The file is named from TimeManager's current time plus ".apk" and is written to
				// the external storage root.
				String apkName = TimeManager.getInstance().getTime() + ".apk";
				if (in != null) {
					File file = new File(Environment.getExternalStorageDirectory(), apkName);
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					for (;;) {
						int ch = in.read(buf);
						if (ch == -1)
							break;
						fileOutputStream.write(buf, 0, ch);
					}
					filePath = file.getPath();
				}
				fileOutputStream.flush();
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				// abort() ends the request's connection once the body has been copied.
				request.abort();
			} catch (Exception ex) {
				ex.printStackTrace();
				filePath = null;
				System.gc();
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			filePath = null;
		}
		return filePath;
	}

	protected static byte[] doHttpRequestGet(String url) {
		byte[] buf = null;
		if (url != null && !url.equals("null")) {
			if(url != null && url.indexOf("http://")>-1 && url.indexOf(".png")>-1) {
				InputStream in = null;
				try {
	
					BasicHttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_COMMECTION +25000);
					HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET -5000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpGet request = new HttpGet(url);
					HttpResponse response = httpclient.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity mEntity = response.getEntity();
						in = mEntity.getContent();
						buf = HttpHelper.readStream(in);
						request.abort();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					buf = null;
					System.gc();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				buf = null;
			}
		} else {
			buf = null;
		}
		return buf;
	}

	public String getmEncode() {
		return mEncode;
	}

	public void setmEncode(String mEncode) {
		this.mEncode = mEncode;
	}

	protected int getTaskId() {
		return mTaskId;
	}

	public void setRquestMethod(byte opt) {
		REQUEST_MOETHOD = opt;
	}

	@Override
	synchronized public void run() {
		running = true;
		mCount = 0;

		while (running) {
			this.networkExchange();
		}
	}

	private void networkExchange() {
		byte[] bytes = null;
		long tx = 0;
		if (NetworkHelper.isNetworkAvailable(mContext)) {
			if (REQUEST_MOETHOD == REQUEST_MOETHOD_GET) {
				bytes = doRequestGet(mUrl);
			} else if (REQUEST_MOETHOD == REQUEST_MOETHOD_POST) {
				bytes = doRequestPost(mUrl, sendData, tx);
			}
		} else {
			// No request is sent and bytes stay null; since this path sets no exception, the
			// listener's success callback can receive null bytes with state NONET.
			mState = State.NONET;
		}
		// Without a listener, the bytes and state are not reported anywhere.
		if (resultListener != null) {
			processResult(bytes);
		}

		running = false;
	}

	/**
	 * Byte count of a response, 0 for null.
	 */
	final long gRxSize(byte[] bytes) {
		long size = 0;
		if (bytes != null) {
			size = bytes.length;
		}
		return size;
	}

	/**
	 * Requests JSON via the Accept header. On status 200 the body is gunzipped when
	 * Content-Encoding is "gzip" and read raw otherwise, and the state becomes SUCC. Any other
	 * status records an IOException such as "HTTP status 404" and FAIL. Thrown exceptions are
	 * stored, running is cleared, and null is returned.
	 */
	private final byte[] doRequestGet(String url) {
		byte[] buf = null;
		InputStream in = null;
		try {

			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_COMMECTION);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(url);
			// Incremented before execute, so failed attempts are counted too.
			mCount++;
			request.setHeader("Accept", "application/json");
			request.setHeader("response", "application/json");
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity mEntity = response.getEntity();
				in = mEntity.getContent();
				Header mEncode = mEntity.getContentEncoding();
				if (mEncode != null && mEncode.getValue().equals("gzip")) {
					buf = HttpHelper.readGZIPInputStream(in);
				} else {
					buf = HttpHelper.readStream(in);
				}
				mState = State.SUCC;
			} else {
				this.httpException = new IOException("HTTP status " + response.getStatusLine().getStatusCode());
				mState = State.FAIL;
			}
			request.abort();
		} catch (UnknownHostException ue) {
			ue.printStackTrace();
			System.gc();
			this.httpException = ue;
			running = false;
			mState = State.FAIL;
		} catch (Exception ex) {
			ex.printStackTrace();
			this.httpException = ex;
			running = false;
			mState = State.FAIL;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buf;
	}

	/**
	 * The body is sent as a UTF-8 string entity regardless of mEncode, and no entity is set when
	 * send is null. Response handling, state changes and exception recording match doRequestGet.
	 */
	private byte[] doRequestPost(String url, String send, long tx) {
		byte[] buf = null;
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_COMMECTION);

		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		mCount++;
		try {
			if (send != null) {
				StringEntity se = new StringEntity(send, "utf-8");
				httppost.setEntity(se);
			}
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity mEntity = response.getEntity();
				InputStream in = mEntity.getContent();
				Header mEncode = mEntity.getContentEncoding();
				if (mEncode != null && mEncode.getValue().equals("gzip")) {
					buf = HttpHelper.readGZIPInputStream(in);
				} else {
					buf = HttpHelper.readStream(in);
				}
				mState = State.SUCC;
			} else {
				this.httpException = new IOException("HTTP status " + response.getStatusLine().getStatusCode());
				mState = State.FAIL;
			}
			httppost.abort();
		} catch (UnknownHostException ue) {
			ue.printStackTrace();
			System.gc();
			this.httpException = ue;
			running = false;
			mState = State.FAIL;
		} catch (Exception ex) {
			ex.printStackTrace();
			this.httpException = ex;
			running = false;
			mState = State.FAIL;
		}
		return buf;
	}

	/**
	 * Sends a multipart POST with parts "upload" (the file), "username" and "passwd". It returns
	 * the response body as a string on status 200 and null on any other status or exception. It
	 * touches no instance state.
	 */
	public static final String doRequestPostFile(String url, File file, String filedesc, String username, String passwd) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_COMMECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		String reuslt = null;

		try {
			FileBody bin = new FileBody(file);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("upload", bin);
			reqEntity.addPart("username", new StringBody(username));
			reqEntity.addPart("passwd", new StringBody(passwd));
			httppost.setEntity(reqEntity);
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity mEntity = response.getEntity();
				reuslt = EntityUtils.toString(mEntity);
			}

			httppost.abort();
		} catch (UnknownHostException ue) {
			ue.printStackTrace();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return reuslt;
	}

	/**
	 * Only DataResultListener instances are called back; a listener of any other ResultListener
	 * type receives nothing.
	 */
	protected synchronized void processResult(byte[] bytes) {
		if (resultListener instanceof DataResultListener) {
			DataResultListener callback = (DataResultListener) resultListener;
			if (httpException != null) {
				callback.onResultFail(mState, mTaskId, httpException);
			} else {
				callback.onResultSucc(mState, mTaskId, bytes);
			}
		}
	}

	public ResultListener getResultListener() {
		return resultListener;
	}

	/**
	 * Must be set before run() for processResult to be invoked.
	 */
	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
