/*
 * Logs the outcome of each sent SMS from the result code attached to the delivered broadcast.
 * RESULT_OK is logged as success, RESULT_CANCELED and the four listed SmsManager error codes as
 * errors, and any other code as an unknown problem. Nothing else is done with the result.
 */
package com.dormeren.vvmclient.android.service.sms.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * This class receive informations about the delivering of the messages sent.
 * 
 * 
 */
public class ClientSmsReceiver extends BroadcastReceiver {

	private final static String TAG = VVMApplication.getApplicationTag()
			+ "-ClientSmsHandling";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The result code is set by the system when it fires the pending broadcast, not carried in
		// the intent itself.
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			Log.i(TAG, "SMS sent successfully, intent: " + intent.toString());
			break;
		case Activity.RESULT_CANCELED:
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		case SmsManager.RESULT_ERROR_RADIO_OFF:
		case SmsManager.RESULT_ERROR_NULL_PDU:
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			Log.e(TAG, "Error on sending SMS, intent: " + intent.toString());
			break;
		default:
			Log.e(TAG, "Unknown problem on sending SMS, intent: " + intent.toString());
			break;
		}
	}

}
