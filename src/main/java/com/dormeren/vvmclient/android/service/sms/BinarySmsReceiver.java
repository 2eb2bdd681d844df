/*
 * Accepts a binary voicemail SMS, joins its parts into one text and checks its sender and format
 * against the service configuration and operator resources. A valid message may be hidden from
 * other receivers, is parsed into a ServerSms and is handed to MainService as an intent extra. An
 * invalid one is only logged in debug builds.
 */
package com.dormeren.vvmclient.android.service.sms;

import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.sms.server.ServerSms;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.UnsupportedEncodingException;

public class BinarySmsReceiver extends SmsReceiver {

	private static final String TAG = Application.getApplicationTag() + "-BinarySmsHandling";

	@Override
	protected void handleNewSms(SmsMessage[] newMessage) {
		StringBuffer userDataBuffer = new StringBuffer();
		for (int n = 0; n < newMessage.length; n++) {
			if (newMessage[n] != null) {
				try {
					// Each part's text body is preferred; when it is empty, the raw user data
					// decoded as UTF-8 is used instead.
					if (newMessage[n].getMessageBody() != null && !newMessage[n].getMessageBody().equals("")) {
						userDataBuffer.append(newMessage[n].getMessageBody());
					} else {
						/*
						 * Fall back to the raw user data, stripped of line breaks
						 */
						try {
							userDataBuffer.append(new String(newMessage[n].getUserData(), "UTF8").replaceAll("\n|\r", ""));
						} catch (UnsupportedEncodingException e1) {
							Log.i(TAG, "Unsupported encoding, skipping SMS");
							// An unsupported encoding drops the whole SMS, not just this part.
							return;
						}
					}
				} catch (NullPointerException e) {
					// A part whose body access throws is logged and skipped, and the remaining
					// parts are still joined.
					Log.e(TAG, "NullPointerException while getMessageBody.");
				}
			}
		}

		String userData = userDataBuffer.toString();

		if (Application.DEBUG) {
			Log.d(TAG, "Received binary SMS, user data: " + userData);
			Log.d(TAG, "Checking validity...");
		}

		/* Check that number matches server number */
		String mDestNum = VVMApplication.getServiceConfiguration().getParameter("destination_number");
		String[] OAList = VVMApplication.getContext().getResources().getStringArray(R.array.operator_originating_address_list);
		boolean enableCheckDestinationNumber = VVMApplication.getContext().getResources().getBoolean(R.attr.operator_enable_check_destination_number);

		// With a limit of 3, the third element keeps any further colons, so "P:a:b:c" splits into
		// "P", "a" and "b:c".
		String mElements[] = userData.split(":", 3);
		boolean isMatchOA = false;
		for(String OA : OAList) {
			Log.e(TAG, OA);
			if (newMessage[0].getOriginatingAddress().equals(OA))
			{
				isMatchOA = true;
				break;
			}
		}
		// The SMS is rejected when there are not exactly three elements or the first differs from
		// client_prefix. It is also rejected when the destination check is enabled,
		// destination_number is set, and the sender matches neither that number nor any listed
		// originating address. An empty body splits into a single element and so is always
		// rejected.
		if (
				enableCheckDestinationNumber &&
				(
					!"".equals(mDestNum) && !newMessage[0].getOriginatingAddress().equals(mDestNum) && !isMatchOA
				)
				|| !mElements[0].equals(VVMApplication.getServiceConfiguration().getParameter("client_prefix")) || mElements.length != 3
				) {
			if (Application.DEBUG) {
				Log.d(TAG, "Received invalid binary SMS, " + newMessage[0].getOriginatingAddress() + ", user data: " + userData);
			}
			return;
		}

		if (VVMApplication.getServiceConfiguration().getParameter("swallow_binary_sms_broadcast").equalsIgnoreCase("true")) {
			if (VVMApplication.getServiceConfiguration().getSdkVersion() >= Build.VERSION_CODES.DONUT) {
				abortBroadcast();
			}
		}

		if (Application.DEBUG) {
			Log.d(TAG, "Received valid binary SMS, user data: " + userData);
		}

		ServerSms newSMS = ServerSms.createSMS(userData);
		Intent srvIntent = new Intent(mContext, MainService.class);
		srvIntent.putExtra(ServerSms.SMSMESSAGE, newSMS);
		mContext.startService(srvIntent);
	}

}
