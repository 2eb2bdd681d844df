package com.dormeren.vvmclient.android.service.sms.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.Date;

/**
 * The SMS Singleton manage the SMS sending for the application, using a counter
 * that limit the number of SMS sent.
 * 
 */
public final class ClientSMSManager {
	private final static String TAG = Application.getApplicationTag() + "-"
			+ ClientSMSManager.class.getSimpleName();

	private final static String STORAGE = ClientSMSManager.class.getName()
			+ ".preferences";
	private final static String SMS_SENT = "sms.sent";
	private final static String NEXT_RESET = "next.reset";

	private final int mSMSLimit;
	private final long mResetPeriod, mBlockingPeriod;

	private static ClientSMSManager mInstance = null;
	private final SharedPreferences mStorage;
	
	/**
	 * Created on first use from the application context, so that context must exist before the
	 * first call.
	 */
	public static synchronized ClientSMSManager getInstance() {
		if (mInstance == null) {
			mInstance = new ClientSMSManager();
		}
		return mInstance;
	}

	private ClientSMSManager() {
		mStorage = VVMApplication.getContext().getSharedPreferences(
				STORAGE, Context.MODE_PRIVATE);
		mSMSLimit = VVMApplication
				.getContext()
				.getResources()
				.getInteger(
						R.attr.operator_sms_window_message_limit);
		// Period are in seconds, must convert to milliseconds
		mResetPeriod = VVMApplication
				.getContext()
				.getResources()
				.getInteger(R.attr.operator_sms_window_reset_period) * 1000L;
		// Multiplying by 1000L makes the product a long, so large periods don't overflow int:
		// 86400 s gives 86,400,000 ms, and more than about 24.8 days of milliseconds would not fit
		// in an int.
		mBlockingPeriod = VVMApplication
				.getContext()
				.getResources()
				.getInteger(R.attr.operator_sms_window_block_period) * 1000L;
	}

	/**
	 * Method for sending of SMS reserved to the terminal
	 * 
	 * @param sms
	 * @return true if the SMS is sent
	 */
	public synchronized boolean sendSMS(ClientSms sms) {
		boolean sent = false;
		boolean ret = handleSMSCounter();
		if (ret) {
			if (Application.DEBUG) {
				final long nextReset = mStorage.getLong(NEXT_RESET, 0);
				Log.d(TAG, "Granting SMS emission:" + "\n\t - granted units : "
						+ mStorage.getInt(SMS_SENT, 0) + "\n\t - next reset at : "
						+ nextReset + " [" + new Date(nextReset).toGMTString()
						+ "]");
			}
			sent = sms.sendSMS();
		} else {
			final long nextReset = mStorage.getLong(NEXT_RESET, 0);
			// With no stored count the default equals the limit, so this logs 0 denied units.
			Log.i(TAG, "Denying SMS emission:" + "\n\t - denied units : "
					+ (mStorage.getInt(SMS_SENT, mSMSLimit) - mSMSLimit)
					+ "\n\t - next reset at: " + nextReset + " ["
					+ new Date(nextReset).toGMTString() + "]");
		}
		return sent;
	}
	
	/**
	 * Method for sending of SMS with generated content
	 * 
	 * @param messageType
	 * @return true if the SMS is sent
	 */
	public synchronized boolean sendSMS(ClientSms.SMSType messageType) {
		return sendSMS(new ClientSms(messageType));
	}

	/**
	 * Reset terminal SMS sending counter.
	 */
	public synchronized void reset() {
		// Starts a fresh window from now and drops any blocking period still running.
		final SharedPreferences.Editor storage = mStorage.edit();
		resetCounterAndWindow(storage, System.currentTimeMillis());
		storage.commit();
		Log.i(TAG, "SMS Manager reset");
	}

	/**
	 * Counts every request, denied ones too, so the stored count can go above the limit. When no
	 * window is stored, resetAt equals now and a new window opens. With a limit of 3, calls 1 to 3
	 * are granted and call 3 starts the blocking period. Later calls count 4, 5 and so on and are
	 * denied until that period ends.
	 */
	private boolean handleSMSCounter() {
		boolean granted = false;
		final long now = System.currentTimeMillis();
		final long resetAt = mStorage.getLong(NEXT_RESET, now);
		final SharedPreferences.Editor storage = mStorage.edit();
		int sentMsgs = 0;
		if (now >= resetAt) {
			if (Application.DEBUG) {
				Log.d(TAG, "SMS limit window expired");
			}
			resetCounterAndWindow(storage, now);
		} else {
			sentMsgs = mStorage.getInt(SMS_SENT, 0);
		}
		// Handle the next SMS emission
		sentMsgs++;
		storage.putInt(SMS_SENT, sentMsgs);
		// Trigger the blocking period when the limit is reached
		if (sentMsgs == mSMSLimit) {
			final long blockingEndAt = now + mBlockingPeriod;
			Log.w(TAG, "Ran out of SMS Units\n"
					+ "Triggering blocking period, end at " + blockingEndAt
					+ " [" + new Date(blockingEndAt).toGMTString() + "]");
			storage.putLong(NEXT_RESET, blockingEndAt);
		}
		// commit writes synchronously, so the new count is saved before the decision is returned.
		storage.commit();
		granted = (sentMsgs <= mSMSLimit) ? true : false;
		return granted;
	}

	private void resetCounterAndWindow(final SharedPreferences.Editor storage,
			final long now) {
		final long nextResetAt = now + mResetPeriod;
		storage.putInt(SMS_SENT, 0);
		storage.putLong(NEXT_RESET, nextResetAt);
		if (Application.DEBUG) {
			Log.d(TAG, "Window reset, next reset at " + nextResetAt + " ["
					+ new Date(nextResetAt).toGMTString() + "]");
		}
	}
}
