/*
 * Shows a one-off error notification whose id and message text are fixed by each subclass. The
 * text can be replaced through updateText before the next displayNotification call. Icon, sound,
 * vibration, LED and tap intent are all read from the application configuration at display time,
 * so changes there apply to the next display.
 */
package com.dormeren.vvmclient.android.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class ErrorNotification {

	/**
	 * Field initializers run before the constructor body, so this context is already set when the
	 * constructor resolves the message text.
	 */
	private final Context mContext = VVMApplication.getContext();

	protected final NotificationManager mNotificationManager;

	private final int mNotifId;

	private CharSequence mNotifText;

	public ErrorNotification(int notifId, int textId) {
		this.mNotifId = notifId;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifText = mContext.getString(textId);
	}

	public void updateText(int textId) {
		mNotifText = mContext.getString(textId);
	}

	public void displayNotification() {
		Notification notification = new Notification(VVMApplication.getConfiguration().getErrorNotificationIconId(), mNotifText, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.sound = VVMApplication.getConfiguration().getNotificationSoundUri();
		if (VVMApplication.getConfiguration().isNotificationVibrate()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (VVMApplication.getConfiguration().isNotificationLed()) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		}

		// Posting again under the same id replaces the earlier notification instead of adding a
		// second one.
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.notification_title), mNotifText, VVMApplication.getConfiguration().getNotificationIntent(mNotifId));
		mNotificationManager.notify(mNotifId, notification);
	}

}
