/*
 * Intercepts text SMS from the configured legacy destination number when LegacyHandling asks for
 * filtering, and forwards the original intent to LegacySmsService. Any other text SMS is left
 * untouched for the rest of the system.
 */
package com.dormeren.vvmclient.android.service.sms;

import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.config.LegacyHandling;
import com.dormeren.vvmclient.android.service.sms.legacy.LegacySmsService;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class TextSmsReceiver extends SmsReceiver
{
	private static final String TAG = Application.getApplicationTag() + "-TextSmsHandling";

	@Override
	protected void handleNewSms(SmsMessage[] newMessage)
	{
		if (Application.DEBUG)
		{
			StringBuffer msgBodyBuffer = new StringBuffer();
			for (int n = 0; n < newMessage.length; n++)
			{
				msgBodyBuffer.append(newMessage[n].getMessageBody().replaceAll("\n|\r", ""));
			}
		}

		// Only the first part's sender is checked, so a multi-part message is accepted or passed
		// on as a whole.
		if (newMessage[0].getOriginatingAddress().equals(VVMApplication.getServiceConfiguration().getParameter("legacy_destination_number"))
				&& LegacyHandling.get().shouldFilter())
		{
			if (Application.DEBUG)
			{
				Log.d(TAG, "Received text SMS, message body : " + newMessage[0].getMessageBody());
			}
			filterSms();
			if (VVMApplication.getServiceConfiguration().getSdkVersion() >= Build.VERSION_CODES.DONUT)
			{
				// Aborting stops lower-priority receivers from also seeing a filtered SMS.
				abortBroadcast();
			}
		}
	}

	private void filterSms()
	{
		// Copying the received intent keeps its PDU extras, so the legacy service gets the same
		// message data.
		Intent intent = new Intent(mIntent);
		intent.setClass(mContext, LegacySmsService.class);
		mContext.startService(intent);
	}

}
