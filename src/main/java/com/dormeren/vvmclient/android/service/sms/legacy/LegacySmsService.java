/*
 * Deletes the stored copies of SMS messages handed to it in start intents. Each onStart queues the
 * intent, tagged with its start id, onto a background HandlerThread, so requests are handled one
 * at a time off the main thread. onCreate must run first because it builds that thread and
 * handler. The handler turns each PDU into a LegacySms, deletes it, then calls stopSelfResult.
 */
package com.dormeren.vvmclient.android.service.sms.legacy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.SmsMessage;

import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * This service perform the actions (filtering) over the legacy SMS
 * 
 * @see LegacySms
 * 
 */
public class LegacySmsService extends Service {

	private LegacySmsHandler mHandler;
	private Looper mLooper;
	private Context mContext;

	private final class LegacySmsHandler extends Handler {
		public LegacySmsHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			handleSmsFiltering((Intent) msg.obj);
			// stopSelfResult stops the service only if this start id is the latest one received,
			// so later queued intents still run.
			stopSelfResult(msg.arg1);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("LegacySms",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mContext = VVMApplication.getContext();
		mLooper = thread.getLooper();
		mHandler = new LegacySmsHandler(mLooper);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Message msg = mHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onDestroy() {
		// Ends the background thread; messages still queued when the looper quits are dropped.
		mLooper.quit();
		super.onDestroy();
	}
	
	public void handleSmsFiltering(Intent intent) {
		// The intent must carry a "pdus" extra of byte arrays. Each PDU is looked up by sender and
		// body and then deleted.
		final Object[] bin_message = (Object[]) intent.getExtras().get("pdus");
		for (int n = 0; n < bin_message.length; n++) {
			final LegacySms newLegacyMessage = 
				new LegacySms(mContext, SmsMessage.createFromPdu((byte[]) bin_message[n]));
			// delete the legacy message
			newLegacyMessage.delete();
		}
	}

}
