/*
 * Drives audio playback of one MediaSource through a MediaPlayer on the voice-call stream,
 * tracking its lifecycle in the State field. setSource must succeed (state IDLE) before play
 * works; play, pause and stop then move between states and acquire or release the application
 * wakelock. The mMonitor listener, registered with AudioMonitor at construction, swaps
 * speakerphone settings when the device audio mode leaves or returns to normal. The error and
 * completion listeners attached in setSource reset the source or rewind the player, and uncheck
 * the play button.
 */
package com.dormeren.vvmclient.android.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.widget.Checkable;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public final class MediaController {
	private static MediaController mInstance = null;
	/**
	 * The same stream is used for the player and for the activity volume keys, so volume changes
	 * made outside playback apply to what is heard.
	 */
	private static final int STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;
	public static final int ERROR = 0;

	private static final String TAG = Application.getApplicationTag() +"-"+ MediaController.class.getSimpleName();
	private MediaPlayer mPlayer;
	private Checkable mPlayButton = null;
	
	/**
	 * {@link MediaPlayer} initializations <br/>
	 * {@link AudioMonitor} is initialized to monitor state (interrupted/not) of {@link AudioManager}.
	 */
	public MediaController() {
		mPlayer = new MediaPlayer();

		// AudioMonitor keeps only a weak reference, so the listener stays registered as long as
		// this controller holds it in mMonitor.
		AudioMonitor.getInstance().registerListener(mMonitor);
	}

	public static synchronized MediaController getInstance() {
		if (null == mInstance) {
			mInstance = new MediaController();
		}
		return mInstance;
	}

	/**
	 * Does nothing in the MediaController but sets the proper stream type so that volume can be
	 * changed even without an ongoing call.
	 * @param activity
	 */
	public static void registerForVolumeControl(Activity activity) {
		activity.setVolumeControlStream(STREAM_TYPE);
	}
	
	/*
	 * MEDIA PLAYER ACTIONS ==================================================
	 */

	public synchronized void reset() {
		setSource(null);
	}

	/**
	 * Initialize command. Link and initialize key parts.
	 * @param src the file model object
	 * @return true if the media and MediaPlayer has been initialized correctly
	 */
	public synchronized boolean setSource(MediaSource src) {
		boolean result = true;
		
		// State and source are cleared and the old player released first, so every failure path
		// below ends in NO_SOURCE with no player.
		mState = State.NO_SOURCE;
		mSource = null;
		if (null != mPlayer) {
			mPlayer.release();
			mPlayer = null;
		}
		if (null != src) {
			mPlayer = new MediaPlayer();
			mSource = src;
			mPlayer.setAudioStreamType(STREAM_TYPE);
			// A failed open or prepare calls reset, which re-enters this method with null and
			// releases the new player before false is returned.
			if (mSource.open(mPlayer)) {
				try {
					mPlayer.prepare();
					mState = State.IDLE;
					// Listeners are attached only after prepare succeeds, so a half-built player
					// never reports errors or completion here.
					mPlayer.setOnErrorListener(mErrorListener);
					mPlayer.setOnCompletionListener(mMediaEndListener);
				} catch (Exception e) {
					reset();
					result = false;
				}
			} else {
				reset();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Retrieve {@link MediaController} source
	 * @return a file from {@link MediaSource}
	 */
	public synchronized MediaSource getSource() {
		return mSource;
	}

	/*
	 * Audio Manager attributes ------------------------------------------------
	 */
	final AudioManager mMgr = (AudioManager) VVMApplication.getContext()
			.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Speakerphone setting to use while the device is out of normal mode. On interrupt, onSpeaker
	 * saves the playback setting and this one is applied; on return, the current setting is saved
	 * here and onSpeaker is restored. Example: playing on speaker, call starts with speaker off,
	 * so onSpeaker=true and speaker goes off; after the call speaker is turned back on.
	 */
	boolean mSpeakerPhoneCallState = mMgr.isSpeakerphoneOn();
	private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener() {
		boolean onSpeaker;

		public void onInterrupted() {
			Log.v(TAG,"release lock in mediacontroller,onInterrupted");
			VVMApplication.releaseWakelock();
			onSpeaker = mMgr.isSpeakerphoneOn();
			useSpeakerPhone(mSpeakerPhoneCallState);
		}

		public void onBackFromInterrupt() {
			mSpeakerPhoneCallState = mMgr.isSpeakerphoneOn();
			useSpeakerPhone(onSpeaker);
		}
	};

	/*
	 * Media player state ====================================================
	 */

	public enum State {
		NO_SOURCE, IDLE, PLAYING, PAURSE, COMPLETED
	}
	
	State mState = State.NO_SOURCE;
	MediaSource mSource = null;

	public State getState() {
		return mState;
	}
	
	public synchronized void setState(State state) {
		mState = state;
	}

	public synchronized void useLoudSpeaker(boolean use) {
		// Ignored until a source has been set.
		if (mState != State.NO_SOURCE) {
			useSpeakerPhone(use);
		}
	}

	/*
	 * Private =============================================================
	 */

	synchronized void useSpeakerPhone(boolean use) {
		int Api = Build.VERSION.SDK_INT;

		// API 5 and above toggle speakerphone directly, API 4 uses the older routing call, and API
		// 3 or lower only logs.
		if (Build.VERSION_CODES.ECLAIR <= Api) {
			mMgr.setSpeakerphoneOn(use);
		} else if (Build.VERSION_CODES.DONUT == Api) {
			mMgr.setRouting(AudioManager.MODE_NORMAL, use ? AudioManager.ROUTE_SPEAKER
					: AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		} else if (Build.VERSION_CODES.CUPCAKE >= Api) {
			Log.w(TAG, "Notice : cannot use speakerphone switch on android 1.5");
		}
	}

	/**
	 * Audio play source
	 * @return if media play success
	 */
	public synchronized boolean play() {
		boolean result = false;
		
		// Playback may start only from IDLE, PAURSE or COMPLETED; otherwise the button is
		// unchecked and false is returned.
		if (mState != State.IDLE && mState != State.PAURSE && mState != State.COMPLETED) {
			if(mPlayButton != null) {
				mPlayButton.setChecked(false);
			}
		} else {
			mPlayer.start();
			mState = State.PLAYING;
			Log.v(TAG,"acquire lock in mediacontroller,play");
			VVMApplication.acquireWakelock();
			result = true;
		}
		return result;
	}
	
	public synchronized boolean play(Checkable view) {
		mPlayButton = view;
		return play();
	}

	public synchronized boolean stop() {
		boolean result = false;
		if (mState == State.PLAYING) {
			mPlayer.stop();
			//TODO mPlayer.prepare(); need to be called before calling start.
			mState = State.IDLE;
			// Because the player is released here, the state ends as NO_SOURCE and setSource must
			// be called again before play.
			setSource(null); // stop indeed means release. This is the only way to insure that the player has been prepare()
			if(null != mPlayButton) {
				mPlayButton.setChecked(false);
			}
			Log.v(TAG,"release lock in mediacontroller,pause");
			VVMApplication.releaseWakelock();
			result = true;
		}
		return result;
	}

	public synchronized boolean pause() {
		boolean result = false;
		if (mState == State.PLAYING) {
			mPlayer.pause();
			mState = State.PAURSE;
			Log.v(TAG,"release lock in mediacontroller,pause");
			VVMApplication.releaseWakelock();
			result = true;
		}
		return result;
	}

	public synchronized boolean seek(int position) {
		boolean result = false;
		if (mState != State.NO_SOURCE && null != mPlayer) {
			mPlayer.seekTo(position);
			result = true;
		}
		return result;
	}

	public int getCurrentPosition() {
		return (mState != State.NO_SOURCE) ? mPlayer.getCurrentPosition() : 0;
	}

	public synchronized int getMediaLength() {
		return ((null != mPlayer) && (mState != State.NO_SOURCE)) ? mPlayer.getDuration() : 0;
	}

	/*
	 * Utility classes =====================================================
	 */

	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The source is kept before reset clears it, then reopened so the controller is back
			// in IDLE with a prepared player if the open succeeds.
			MediaSource src = mSource;
			reset();
			setSource(src);
			VVMApplication.releaseWakelock();
			if(null != mPlayButton) {
				mPlayButton.setChecked(false);
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};
	
	private final MediaPlayer.OnCompletionListener mMediaEndListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Rewinding and marking COMPLETED lets play start the message again from the
			// beginning.
			mp.seekTo(0);
			mState = State.COMPLETED;
			Log.v(TAG,"release lock in mediacontroller,onCompletion");
			VVMApplication.releaseWakelock();
			if(null != mPlayButton) {
				mPlayButton.setChecked(false);
			}
		}
	};
}
