/*
 * Keeps an application clock that switches to the Date header of an HTTP server when the device
 * clock is off by more than ten minutes. The singleton starts a background fetch when it is
 * created. The fetch result goes to a Handler on the creating thread, which chooses either the
 * server time or the device time. After the first switch to server time, this TimerTask adds one
 * minute to the stored time every minute, and getTime returns that value instead of the device
 * clock.
 */
package com.quarafen.core.time;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public final class TimeManager extends TimerTask {

	private static TimeManager mInstance = null;

	private long mTime = 0L;
	private String timeUrl = "http://time.windows.com";

	private boolean isHttp = false;
	private boolean mScheduled = false;
	private final long TIME_VALUE = 60 * 1000;

	Handler mHandler;

	public static TimeManager getInstance() {
		if (mInstance == null) {
			mInstance = new TimeManager();
		}
		return mInstance;
	}

	private TimeManager() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Long httpData = (Long) msg.obj;
				Long hostData = System.currentTimeMillis();
				// The gap is cut to whole minutes before the test. For example, a server time 11
				// minutes 30 seconds ahead gives 11 and switches to server time, while 10 minutes
				// 59 seconds gives 10 and keeps the device clock.
				if (Math.abs(httpData - hostData) / 1000 / 60 > 10) {
					isHttp = true;
					setTime(httpData);
					if (!mScheduled) {
						mScheduled = true;
						Timer timer = new Timer();
						// A TimerTask can be scheduled only once, so this task is scheduled on
						// the first switch only. It then runs every minute.
						timer.schedule(TimeManager.this, TIME_VALUE, TIME_VALUE);
					}
					// Switching to server time also sets the process-wide default time zone to
					// GMT+8.
					TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
				} else {
					isHttp = false;
					setTime(hostData);
				}
			}
		};
		runTimeImpl();
	}

	public String getTimeUrl() {
		return timeUrl;
	}

	public void setTimeUrl(String timeUrl) {
		this.timeUrl = timeUrl;
	}

	public long getTime() {
		// While isHttp is false, the stored mTime is ignored and the device clock is read on each
		// call.
		if (!isHttp) {
			return System.currentTimeMillis();
		} else {
			return mTime;
		}
	}

	public void setTime(long mTime) {
		this.mTime = mTime;
	}

	@Override
	public void run() {
		if (getTime() == 0L) {
			runTimeImpl();
		} else {
			// Each timer tick adds TIME_VALUE, so a stored 1000 becomes 61000 and the server-based
			// clock moves in one-minute steps.
			long time = mTime;
			time += TIME_VALUE;
			setTime(time);
		}
	}

	void runTimeImpl() {
		// The device time is stored first so that mTime has a value while the fetch runs. Any
		// failure resets it to the device time and leaves isHttp unchanged.
		setTime(System.currentTimeMillis());
		new Thread(new Runnable() {
			@Override
			public void run() {
				URLConnection uc = null;
				try {
					URL url = new URL(timeUrl);
					uc = url.openConnection();
					uc.connect();
					// getDate reads the Date response header as milliseconds since the epoch.
					long date = uc.getDate();
					Message message = mHandler.obtainMessage();
					message.obj = date;
					mHandler.sendMessage(message);
				} catch (Exception ex) {
					ex.printStackTrace();
					setTime(System.currentTimeMillis());
				} finally {
					if (uc instanceof HttpURLConnection) {
						((HttpURLConnection) uc).disconnect();
					}
				}
			}
		}).start();

	}

}
