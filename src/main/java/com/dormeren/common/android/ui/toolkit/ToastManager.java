/*
 * Shows toasts one at a time: every show cancels the toast still up before making the new one, and
 * both steps run under the instance lock, so mToast holds the last toast made.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the application's toasts, one at a time: a new toast replaces the one showing.
 */
public class ToastManager {

	/**
	 * Created with the class, so getInstance never returns null.
	 */
	private static final ToastManager sInstance = new ToastManager();

	private Toast mToast;

	public static ToastManager getInstance() {
		return sInstance;
	}

	private synchronized void show(Context context, CharSequence text, int duration) {
		clearToast();
		mToast = Toast.makeText(context, text, duration);
		mToast.show();
	}

	public void shortToast(Context context, int stringResId) {
		show(context, context.getString(stringResId), Toast.LENGTH_SHORT);
	}

	public void shortQuantityToast(Context context, int pluralsId, int quantity) {
		show(context, context.getResources().getQuantityString(pluralsId, quantity, quantity), Toast.LENGTH_SHORT);
	}

	/**
	 * The toast stays about the given number of seconds: the long length from 3 s on.
	 */
	public void bestDurationToast(Context context, String text, int seconds) {
		// 2 s gives LENGTH_SHORT, while 3 s or more gives LENGTH_LONG; zero or a negative number
		// also gives the short length.
		show(context, text, seconds >= 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	public synchronized void clearToast() {
		if (null != mToast) {
			mToast.cancel();
			mToast = null;
		}
	}
}
