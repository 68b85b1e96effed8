/*
 * Wraps one MediaRecorder and one MediaPlayer behind a single state value, reporting state changes
 * and error codes to an optional listener. Each start method first calls stop(), which ends any
 * recording, releases any player and restores the audio mode captured in the constructor, so only
 * one operation runs at a time. Recording writes an .amr temp file into sampleDir, and its length
 * in whole seconds is fixed when recording stops. Playback can switch the audio mode to in-call or
 * normal, and the class also plays the default notification ringtone and launches system video
 * capture and viewing.
 */
package com.pet.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records and plays back audio samples and reports state changes and errors
 * to an {@link OnStateChangedListener}.
 */
public class RecorderManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/* record step */
	public final static int IDLE_STATE = 0;
	/**
	 * State values reported through onStateChanged; mState only ever holds IDLE, RECORDING or
	 * PLAYING, while PLAYING_FINISH is sent straight to the listener.
	 */
	public final static int RECORDING_STATE = 1;
	public final static int PLAYING_STATE = 2;
	public final static int PLAYING_FINISH = 3;

	/**
	 * Request code passed to startActivityForResult by startVideoRecording, so the activity can
	 * match the result.
	 */
	public final static int REQUEST_CODE_TAKE_VIDEO = 2;
	/* end */

	/* system message type */
	public final static int NO_ERROR = 4;
	/**
	 * Error codes reported through onError; they do not overlap the state values 0 to 3.
	 */
	public final static int SDCARD_ACCESS_ERROR = 5;
	public final static int INTERNAL_ERROR = 6;
	public final static int IN_CALL_RECORD_ERROR = 7;

	/* end */

	int mState = IDLE_STATE;

	public interface OnStateChangedListener {

		/**
		 * interface method
		 * 
		 * @function called when current state has been changed
		 * @param state
		 *            IDLE_STATE RECORDING_STATE PLAYING_FINISH PLAYING_STATE
		 */
		public void onStateChanged(int state);

		/**
		 * interface method
		 * 
		 * @function called when error message appear
		 * @param error
		 *            NO_ERROR SDCARD_ACCESS_ERROR INTERNAL_ERROR IN_CALL_RECORD_ERROR
		 */
		public void onError(int error);
	}

	OnStateChangedListener mOnStateChangedListener = null;
	/**
	 * Set only when recording or playback actually starts; progress and stopRecording measure
	 * elapsed time from it.
	 */
	long mSampleStart = 0; // time at which latest record or play operation
							// started
	int mSampleLength = 0; // length of current sample
	File mSampleFile = null;
	MediaRecorder mRecorder = null;
	MediaPlayer mPlayer = null;
	static final String SAMPLE_PREFIX = "recording";
	static final String SAMPLE_PATH_KEY = "sample_path";
	static final String SAMPLE_LENGTH_KEY = "sample_length";

	private Ringtone mDefaultRingtone = null;
	private Context mContext;
	AudioManager audioManager;
	/**
	 * Audio mode read at construction and restored by setDefaultSettings after every stop.
	 */
	private int mAudioMode;
	/**
	 * Only the two-argument constructor sets this directory, which startRecording creates if
	 * needed and writes into.
	 */
	File sampleDir;
	String TAG = "RecorderManager";

	public RecorderManager(Context cxt) {
		this.mContext = cxt;
		audioManager = ((AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE));

		mAudioMode = audioManager.getMode();
	}

	public RecorderManager(Context cxt, File cache) {
		this.mContext = cxt;
		sampleDir = new File(cache.toString());

		audioManager = ((AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE));

		mAudioMode = audioManager.getMode();
	}

	public int getMaxAmplitude() {
		if (mState != RECORDING_STATE)
			return 0;
		return mRecorder.getMaxAmplitude();
	}

	public void setOnStateChangedListener(
			final OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	public int state() {
		return mState;
	}

	/**
	 * Whole seconds since mSampleStart while recording or playing, e.g. 2700 ms gives 2; 0 in any
	 * other state.
	 */
	public int progress() {
		if (mState == RECORDING_STATE || mState == PLAYING_STATE) {
			return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
		}
		return 0;
	}

	public int sampleLength() {
		return mSampleLength;
	}

	public File sampleFile() {
		return mSampleFile;
	}

	/**
	 * Deletes the sample file after stop; IDLE is sent through signalStateChanged directly, so the
	 * listener hears it even when the state was already idle.
	 */
	public void delete() {
		stop();

		if (mSampleFile != null)
			mSampleFile.delete();

		mSampleFile = null;
		mSampleLength = 0;

		signalStateChanged(IDLE_STATE);
	}

	public void clear() {
		stop();
		mSampleLength = 0;
		signalStateChanged(IDLE_STATE);
	}

	/* 开始录音 */
	public void startRecording(Context context, String targetId) {
		// Also releases any player and restores the saved audio mode before a new recording
		// begins.
		stop();

		try {

			File path = sampleDir;
			if (!path.exists()) {
				path.mkdirs();
			}

			// targetId becomes the temp-file prefix; File.createTempFile needs at least three
			// characters and adds a unique part before .amr.
			mSampleFile = File.createTempFile(targetId, ".amr", path);

		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			return;
		}
		mRecorder = new MediaRecorder();
		// MediaRecorder requires source, then format, then encoder and output file before prepare,
		// so these calls must stay in this order.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mRecorder.setOutputFile(mSampleFile.getAbsolutePath());

		// Handle IOException
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			setError(INTERNAL_ERROR);
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		// Handle RuntimeException if the recording couldn't start

		try {
			mRecorder.start();
		} catch (RuntimeException e) {

			// A start failure is reported as IN_CALL_RECORD_ERROR when the audio mode is in-call,
			// otherwise as INTERNAL_ERROR; the recorder is then released.
			AudioManager audioMngr = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			boolean isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);
			if (isInCall) {
				setError(IN_CALL_RECORD_ERROR);
			} else {
				setError(INTERNAL_ERROR);
			}
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mSampleStart = System.currentTimeMillis();
		mSampleLength = 0;
		setState(RECORDING_STATE);
	}

	public void stopRecording() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				// Lengths are whole seconds: under 500 ms is forced to 0, and integer division
				// also gives 0 up to 999 ms, while 2300 ms gives 2.
				if ((System.currentTimeMillis() - mSampleStart) < 500) {
					mSampleLength = 0;
				} else {
					mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
				}
				setState(IDLE_STATE);
			} catch (RuntimeException exception) {
				// MediaRecorder.stop throws RuntimeException when it captured no usable data; the
				// recorder is released, the length zeroed, and IDLE is signalled before the error.
				if (mRecorder != null) {
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
				}
				mSampleLength = 0;
				setState(IDLE_STATE);
				setError(INTERNAL_ERROR);
			}

		}
	}

	public boolean isPlaying() {
		return (mPlayer != null && mPlayer.isPlaying());
	}

	/**
	 * Sets the audio mode before the player is created; a setup failure releases the player and
	 * reports SDCARD_ACCESS_ERROR for I/O problems, INTERNAL_ERROR otherwise.
	 */
	public void startPlayback(String file, boolean isCall) {
		stop();

		if (isCall) {
			setAudioModeInCall();
		} else {

			setAudioModeNormal();
		}
		mPlayer = new MediaPlayer();

		try {
			mPlayer.setDataSource(new File(file).getAbsolutePath());
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		} catch (Exception e) {
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		}

		mSampleStart = System.currentTimeMillis();
		mSampleLength = 0;
		setState(PLAYING_STATE);
	}

	public void startPlayback(Context context, Uri mUri) {
		stop();
		mPlayer = new MediaPlayer();
		// Must follow player creation because it sets the player's volume.
		initAudioSettings();
		try {
			mPlayer.setDataSource(context, mUri);
			mPlayer.setOnCompletionListener(this);
			// The stream type is set before prepare, while MediaPlayer still accepts it, so this
			// source plays on the voice-call stream.
			mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		} catch (Exception e) {
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		}

		mSampleStart = System.currentTimeMillis();
		mSampleLength = 0;
		setState(PLAYING_STATE);
	}

	public void startPlayback(Context context, String file, boolean isCall) {
		stop();

		if (isCall) {
			setAudioModeInCall();

		} else {
			setAudioModeNormal();
		}

		mPlayer = new MediaPlayer();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(file));
			// The player gets the file's descriptor; the stream is closed in finally once
			// setDataSource has returned, whether or not it succeeded.
			mPlayer.setDataSource(fis.getFD());

		} catch (IOException e1) {
			e1.printStackTrace();
			setError(SDCARD_ACCESS_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
			return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		initAudioSettings();
		try {
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();

		} catch (IllegalArgumentException e) {
			setError(INTERNAL_ERROR);
			mPlayer = null;
			return;
		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			mPlayer = null;
			return;
		} catch (Exception e) {
			setError(INTERNAL_ERROR);
			mPlayer = null;
			return;
		}

		mSampleStart = System.currentTimeMillis();
		mSampleLength = 0;
		setState(PLAYING_STATE);
	}

	/**
	 * play the system notification sound
	 */
	public void startSystemNotification(Context context) {
		Log.d(TAG, "startSystemNotification:");

		onPlayRingtone(context);
	}

	/**
	 * play the default notification ringtone, stopping a previous one
	 */
	private void onPlayRingtone(Context context) {
		// Only a ringtone that is still playing is stopped; the field then holds whichever
		// ringtone was just looked up, possibly null.
		if (mDefaultRingtone != null && mDefaultRingtone.isPlaying()) {
			mDefaultRingtone.stop();
			mDefaultRingtone = null;
		}
		Uri mUriForDefaultItem = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Log.d(TAG, "palyURI:" + mUriForDefaultItem.toString());
		Ringtone mRingtone = RingtoneManager.getRingtone(context,
				mUriForDefaultItem);
		if (mRingtone != null) {
			mRingtone.play();
		}
		mDefaultRingtone = mRingtone;
	}

	/**
	 * Enter call mode
	 */
	void setAudioModeInCall() {
		int mode = audioManager.getMode();
		if (mode != AudioManager.MODE_IN_CALL) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	/**
	 * Exit call mode
	 */
	void setAudioModeNormal() {
		AudioManager mAm = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int mode = mAm.getMode();
		if (mode != AudioManager.MODE_NORMAL) {
			mAm.setMode(AudioManager.MODE_NORMAL);

		}
	}

	/**
	 * Unmute the microphone and set the player volume to half gain
	 */
	private void initAudioSettings() {
		// Callers must create mPlayer first, since setVolume is called on it.
		AudioManager mAm = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		if (mAm.isMicrophoneMute()) {
			mAm.setMicrophoneMute(false);
		}
		float volume = 0.5f;
		mPlayer.setVolume(volume, volume);
	}

	/* Play sound recording files */
	public void startPlayback(boolean isCall) {
		// Plays the last recording in mSampleFile; with none, getAbsolutePath throws
		// NullPointerException, which the generic catch reports as INTERNAL_ERROR. When isCall is
		// false the mode stays as stop() restored it.
		stop();
		mPlayer = new MediaPlayer();
		try {
			initAudioSettings();
			if (isCall) {
				setAudioModeInCall();
			}

			mPlayer.setDataSource(mSampleFile.getAbsolutePath());
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			setError(INTERNAL_ERROR);
			mPlayer = null;
			return;
		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			mPlayer = null;
			return;
		} catch (Exception e) {
			setError(INTERNAL_ERROR);
			mPlayer = null;
			return;
		}

		mSampleStart = System.currentTimeMillis();
		mSampleLength = 0;
		setState(PLAYING_STATE);
	}

	public void stopPlayback() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			// Switches to normal mode, but stop() then restores the constructor's mode, so after
			// stop() the saved mode is the one in effect.
			setAudioModeNormal();
			setState(IDLE_STATE);
		}
	}

	public void stop() {
		stopRecording();
		stopPlayback();
		// Runs last so the saved mode wins over the MODE_NORMAL set by stopPlayback.
		setDefaultSettings();
	}

	public void setDefaultSettings() {
		if (audioManager.getMode() != mAudioMode) {
			audioManager.setMode(mAudioMode);
		}
	}

	/**
	 * Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
	 * every player error is reported as SDCARD_ACCESS_ERROR.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		setError(SDCARD_ACCESS_ERROR);
		return true;
	}

	public void onCompletion(MediaPlayer mp) {
		// PLAYING_FINISH goes to the listener first, then stop() releases the player and moves to
		// IDLE, giving two notifications in that order.
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStateChanged(PLAYING_FINISH);
		stop();
	}

	private void setState(int state) {
		// Repeated states are dropped, so the listener hears each transition once.
		if (state == mState)
			return;
		mState = state;
		signalStateChanged(mState);
	}

	private void signalStateChanged(int state) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStateChanged(state);
	}

	private void setError(int error) {
		// Returns a failed player to its idle state before the listener is told.
		if (mPlayer != null) {
			mPlayer.reset();
		}
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onError(error);
	}

	/* video */

	public static void startVideoRecording(Activity aty) {
		Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
		// Quality is passed as the double 0.5; the capture result comes back to the activity's
		// onActivityResult with request code REQUEST_CODE_TAKE_VIDEO.
		intent.putExtra("android.intent.extra.videoQuality", 0.5);
		intent.putExtra("android.intent.extra.durationLimit", 3 * 60); // 限制录制时间为三分钟
		aty.startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
	}

	public static void startPlayerVideo(Context context, String file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The path is parsed as a URI and always labelled video/mp4, whatever the file holds.
		intent.setDataAndType(Uri.parse(file), "video/mp4");
		context.startActivity(intent);
	}

	/* video end */
}
