/*
 * Keeps a single new-voicemail notification (id 14) in step with the number of unread messages in
 * the content provider. newMessage posts a silent "downloading" notice and starts a two-minute
 * timer. downloadComplete stops that timer and posts the final notice with sound; if the timer
 * fires first, a failed-download notice is posted instead. Every path recounts first and cancels
 * the notification when nothing is unread. The ticker and content texts are fields shared by these
 * steps.
 */
package com.dormeren.vvmclient.android.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactAPI;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class NewMessageNotification {

	private static final int NEW_MSG_ID = 14;

	private CharSequence mContentText;

	private CharSequence mTickerText;

	/**
	 * Stays empty until the first newMessage call, so a single unread message counted before that
	 * gets the unknown-sender wording.
	 */
	private CharSequence mLastSender = "";

	private int mUnreadMessages;

	private final Context mContext = VVMApplication.getContext();

	private static final NotificationManager mNotificationManager = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The handler binds to the Looper of the thread that constructs this object, and the timeout
	 * later runs on that thread.
	 */
	private final TimeoutHandler mTimeoutHandler = new TimeoutHandler();

	public NewMessageNotification() {
		updateUnreadCount();
		mTickerText = mContentText = mContext.getString(R.string.notification_multiple_unread_messages, mUnreadMessages);
	}

	public void newMessage(String sender)
	{
		// The sender is resolved before the enabled check, so the name is remembered for later
		// ticker text even while notifications are off.
		mLastSender = ContactAPI.getAPI().getContact(sender).getDisplayName();

		if (VVMApplication.getConfiguration().isNotificationsEnable())
		{
			updateUnreadCount();
			if (mUnreadMessages == 0) {
				cancelNotification();
			}else
			{
				updateTickerText();
				// The content line wraps the ticker in the downloading wording and keeps it until
				// downloadComplete or the timeout replaces it.
				mContentText = mContext.getString(R.string.notification_downloading, mTickerText);
				updateNotification(true);
				mTimeoutHandler.startTimer();
			}
		}

	}

	public void downloadComplete(int new_msgs)
	{
		if (VVMApplication.getConfiguration().isNotificationsEnable())
		{
			mTimeoutHandler.stopTimer();
			updateUnreadCount();
			// A completed download with no new messages leaves the posted notification as it was;
			// only the timeout has been stopped.
			if (mUnreadMessages == 0)
				cancelNotification();
			else
				if (new_msgs != 0)
				{
					updateTickerText();
					mContentText = mTickerText;
					updateNotification(false);
				}
		}
	}

	public void newRemotelyModifiedMessages()
	{
		if (VVMApplication.getConfiguration().isNotificationsEnable())
		{
			updateUnreadCount();
			if (mUnreadMessages == 0) {
				cancelNotification();
			}else
			{
				updateTickerText();
				mContentText = mTickerText;
				updateNotification(true);
			}
		}
	}

	public static void cancelNotification() {
		mNotificationManager.cancel(NEW_MSG_ID);
	}

	private void updateNotification(boolean silent) {
		Notification notification = new Notification(VVMApplication.getConfiguration().getNotificationIconId(), mTickerText, System.currentTimeMillis());
		notification.number = mUnreadMessages;

		if (!silent)
			notification.sound = VVMApplication.getConfiguration().getNotificationSoundUri();
		if (VVMApplication.getConfiguration().isNotificationVibrate() && !silent) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (VVMApplication.getConfiguration().isNotificationLed()) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// With a one-millisecond on time and a zero off time, the LED stays lit steadily
			// instead of blinking.
			notification.ledARGB = 0xFFFFFFFF;
			notification.ledOffMS = 0;
			notification.ledOnMS = 1;
		}

		// Exactly one unread message uses the configuration's single-message intent; every other
		// count uses the general one.
		if(1 == mUnreadMessages) {
			notification.setLatestEventInfo(mContext, mContext.getString(R.string.notification_title), mContentText,
				VVMApplication.getConfiguration().getNotificationIntentForOneNewMessage(NEW_MSG_ID));
		}else {
			notification.setLatestEventInfo(mContext, mContext.getString(R.string.notification_title), mContentText, VVMApplication.getConfiguration().getNotificationIntent(NEW_MSG_ID));
		}
		mNotificationManager.notify(NEW_MSG_ID, notification);
	}

	private void updateUnreadCount() {

		// Counts rows that are unread, not tagged trash, have a nonzero LIFETIME or NEW_LIFETIME,
		// and are not marked deleted for sync.
		Cursor cursor = mContext.getContentResolver().query(VVMProvider.Messages.CONTENT_URI, new String[] { "_id" },
				"STATUS=\"" + Message.Status.UNREAD.value() + "\" AND " +
						"(TAG IS NULL OR TAG!=\"trash\")" +
						" AND (LIFETIME != 0 OR NEW_LIFETIME != 0)" +
						" AND SYNC<>\"" + Message.SyncState.DELETED.value() + "\"", null, null);
		if (cursor != null) {
			// The count is capped at 99, so 150 matching rows show as 99; a null cursor leaves the
			// previous count in place.
			mUnreadMessages = Math.min(cursor.getCount(), 99);
			cursor.close();
		}
	}

	private void updateTickerText() {
		if (mUnreadMessages == 1) {
			if ("".equals(mLastSender)) {
				mTickerText = mContext.getString(R.string.notification_one_unread_message_unknown);
			} else {
				mTickerText = mContext.getString(R.string.notification_one_unread_message, mLastSender);
			}
		} else {
			mTickerText = mContext.getString(R.string.notification_multiple_unread_messages, mUnreadMessages);
		}
	}

	final class TimeoutHandler extends Handler {

		private static final int TIMEOUT = 1;

		private static final long TIMEOUT_INTERVAL = 2 * 60 * 1000; // 2min

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == TIMEOUT) {
				updateTickerText();
				mContentText = mContext.getString(R.string.notification_download_failed, mTickerText);
				updateNotification(false);
			}
		}

		public void startTimer() {
			stopTimer();
			// Stopping first means a repeated newMessage restarts the two-minute countdown instead
			// of queueing a second timeout.
			sendMessageDelayed(obtainMessage(TIMEOUT), TIMEOUT_INTERVAL);
		}

		public void stopTimer() {
			removeMessages(TIMEOUT);
		}

	}

}
