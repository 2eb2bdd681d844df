package com.dormeren.vvmclient.android.service.sms.legacy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;

/**
 * This class provide a way to delete legacy SMS messages.
 * 
 * 
 */
public class LegacySms {
	private final static String TAG = Application.getApplicationTag() + "-LegacySmsHandling";

	private static final Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms/");
	private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	private static final Uri THREAD_ID_CONTENT_URI = 
		Uri.withAppendedPath(MMS_SMS_CONTENT_URI, "threadID");
	private static final Uri CONVERSATION_CONTENT_URI = 
		Uri.withAppendedPath(MMS_SMS_CONTENT_URI, "conversations");

	private final String mBody, mOriginatingAddress;
	private long mThreadId, mMessageId;
	private final Context mContext;

	/**
	 * The thread id must be looked up before the message id, because getMessageId only queries
	 * when mThreadId is above 0. Both lookups are content provider queries run on the calling
	 * thread.
	 */
	public LegacySms(Context context, SmsMessage message) {
		mContext = context;
		mBody = message.getMessageBody();
		mOriginatingAddress = message.getDisplayOriginatingAddress();
		mThreadId = getThreadId();
		mMessageId = getMessageId();
	}

	/**
	 * Returns 0 when the address is null, the query gives no cursor, or no row is found.
	 */
	private long getThreadId() {
		mThreadId = 0;
		if (mOriginatingAddress != null) {
			// Find the thread id of the originating address, using
			// ContentProvider method
			Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
			uriBuilder.appendQueryParameter("recipient", mOriginatingAddress);
			final Cursor cursor = mContext.getContentResolver().query(
					uriBuilder.build(),
					new String[] {
						android.provider.BaseColumns._ID
					},
					null,
					null,
					null
			);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						mThreadId = cursor.getLong(0);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return mThreadId;
	}

	private long getMessageId() {
		mMessageId = 0;
		if (mThreadId > 0) {
			// Find the latest message of the thread with the same body, using
			// ContentProvider method
			final String selection = "body" + " = "
					+ DatabaseUtils.sqlEscapeString(mBody);
			// Sorting by date DESC makes the first row the newest message with this body when
			// several match.
			final Cursor cursor = mContext.getContentResolver().query(
					// Must use the conversation Uri with the Id leading
					ContentUris.withAppendedId(CONVERSATION_CONTENT_URI, mThreadId),
					new String[] {
						android.provider.BaseColumns._ID, 
						"date", 
						"thread_id",
						"body"
					},
					selection,
					null,
					"date DESC"
			);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						mMessageId = cursor.getLong(0);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return mMessageId;
	}

	/**
	 * This method allow to mark as read the legacy SMS
	 */
	public void markasRead() {
		// Does nothing while no message id was found.
		if (mMessageId > 0) {
			// Mark the message as read
			final ContentValues values = new ContentValues(1);
			values.put("read", 1);
	
			final ContentResolver cr = mContext.getContentResolver();
			// An update failure is logged and swallowed, so delete() still goes on to delete.
			try {
				cr.update(Uri.withAppendedPath(SMS_CONTENT_URI, String.valueOf(mMessageId)), values, null, null);
			} catch (Exception mue) {
				Log.i(TAG, "Legacy SMS update failed for message id " + mMessageId);
			}
		}
	}

	/**
	 * This method allow to delete the corresponding legacy SMS
	 */
	public void delete() {
		if (mMessageId > 0) {
			markasRead();
			// Delete the message
			final Uri deleteUri =
				Uri.withAppendedPath(SMS_CONTENT_URI, String
					.valueOf(mMessageId));
			mContext.getContentResolver().delete(deleteUri, null, null);
			
			// Ask the legacy SMS application to refresh its message list
			Intent i = new Intent();
			// Setting a class name makes this an explicit broadcast that reaches only that one
			// receiver.
			i.setAction(Intent.ACTION_BOOT_COMPLETED);
			i.setClassName("com.android.mms", "com.android.mms.transaction.MmsSystemEventReceiver");
			mContext.sendBroadcast(i);
		} else {
			if (Application.DEBUG) {
				Log.d(TAG, "Can not delete legacy SMS, message ID not found, for message: " + mBody); 
			}
		}
	}
}
