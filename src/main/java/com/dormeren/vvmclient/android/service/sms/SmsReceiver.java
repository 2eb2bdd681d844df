/*
 * Base broadcast receiver that turns the PDUs in an incoming SMS intent into SmsMessage objects,
 * one per part, and hands the array to the subclass hook. The context and intent are kept in
 * fields so subclasses can start services or resend the original intent.
 */
package com.dormeren.vvmclient.android.service.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public abstract class SmsReceiver extends BroadcastReceiver {

	protected Context mContext;

	protected Intent mIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;

		Bundle extras = intent.getExtras();
		// An intent without extras is ignored, and the hook is not called.
		if (extras != null) {

			/*
			 * Get the SMS messages passed in as PDUs
			 */

			Object[] bin_message = (Object[]) extras.get("pdus");
			SmsMessage[] newSMSMessage = new SmsMessage[bin_message.length];
			for (int n = 0; n < bin_message.length; n++) {
				newSMSMessage[n] = SmsMessage.createFromPdu((byte[]) bin_message[n]);
			}
			handleNewSms(newSMSMessage);
		}
	}

	protected abstract void handleNewSms(SmsMessage[] newMessage);

}
