package com.dormeren.vvmclient.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class monitors the state of the device audio subsystem.
 */
public class AudioMonitor extends Thread {
	// Instance
	private static AudioMonitor mInstance = null;
	
	// For logging
	private final static String TAG = VVMApplication.getApplicationTag() +AudioMonitor.class.getSimpleName();
	
	// Listeners
	private final ArrayList<WeakReference<AudioStateListener>> mListeners = new ArrayList<WeakReference<AudioStateListener>>();
	
	// Audio manager and current state
	private final AudioManager mMgr = (AudioManager)VVMApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
	/**
	 * The starting mode is read at construction, so a call already active at startup does not fire
	 * onInterrupted.
	 */
	private int mCurrentMode = mMgr.getMode();
	
	// Singleton implementation, this allows to make sure only one instance exists.
	public static synchronized AudioMonitor getInstance() {
		if(null == mInstance) {
			mInstance = new AudioMonitor();
		}
		return mInstance;
	}
	
	private AudioMonitor() {
		start();
	}
	
	/**
	 * Registers a new audio state change listener.
	 * @param listener
	 */
	public synchronized void registerListener(AudioStateListener listener) {
		// Listeners are held weakly. The caller must keep its own strong reference, or it silently
		// stops being notified.
		mListeners.add(new WeakReference<AudioMonitor.AudioStateListener>(listener));
		// Iterates a copy so cleared entries can be removed inside the loop. Pruning happens only
		// on registration.
		for (WeakReference<AudioStateListener> l : (ArrayList<WeakReference<AudioStateListener>>)mListeners.clone()) {
			if(null == l.get()) {
				mListeners.remove(l);
			}
		}
	}
	
	/**
	 * Removes an audio state change listener.
	 * @param listener
	 */
	public synchronized void unregisterListener(AudioStateListener listener) {
		for (WeakReference<AudioStateListener> l : (ArrayList<WeakReference<AudioStateListener>>)mListeners.clone()) {
			if(listener == l.get()) {
				mListeners.remove(l);
			}
		}
	}
	
	/**
	 * Return CURRENT audio state. (true=in interrupt, false=not in interrupt)
	 */
	public synchronized boolean isInInterrupt() {
		return (mMgr.getMode() != AudioManager.MODE_NORMAL);
	}
	
	/**
	 * Thread run loop. Check changes of audiomanager MODE flag and notify listeners accordingly.
	 */
	public void run() {
		// Polls the audio mode every 10 ms for the life of the process. The loop never exits, and
		// the private constructor starts the thread once.
		while (true) {
			int newMode = mMgr.getMode();
			if(mCurrentMode != newMode) {
				if(newMode == AudioManager.MODE_NORMAL) {
					Log.i(TAG, "Audio state: Back from interrupt");
					// Listeners are called on this monitor thread, not on the caller's thread.
					notifyListeners(true);
				} else if(mCurrentMode == AudioManager.MODE_NORMAL) {
					Log.i(TAG, "Audio state: Interrupted");
					notifyListeners(false);
				}
				mCurrentMode = newMode;
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Never interrupted
			}
		}
	}
	
	/**
	 * Notify all listeners about a change of audio state.
	 * @param backFromInt Tells whether not interrupted anymore.
	 * (if true, back from interrupted; if false, interrupted)
	 * 
	 */
	private synchronized void notifyListeners(boolean backFromInt) {
		for (WeakReference<AudioStateListener> ref : mListeners) {
			AudioStateListener l = ref.get();
			if(null != l) {
				if(backFromInt) {
					l.onBackFromInterrupt();
				} else {
					l.onInterrupted();
				}
			}
		}
	}
	
	/**
	 * Main interface. Listeners (to audio state) have to implements it.
	 *
	 */
	public interface AudioStateListener {
		/*
		 * Triggered when leaving an interrupt from the interrupt.
		 */
		public void onBackFromInterrupt();
		/*
		 * Triggered when hit by an interrupt.
		 */
		public void onInterrupted();
	}
}
