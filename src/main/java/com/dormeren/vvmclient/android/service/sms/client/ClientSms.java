package com.dormeren.vvmclient.android.service.sms.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * ClientSms is the class that is used to send SMS from the client
 * 
 * 
 */
public class ClientSms {

	private final String mContent;
	/**
	 * This is a broadcast action and has no link to the "sms.sent" preference key in
	 * ClientSMSManager.
	 */
	public static final String SMS_DELIVERED = "com.dormeren.vvmclient.android.ClientSms.SMS_DELIVERED";
	public static final String SMS_SENT = "com.dormeren.vvmclient.android.ClientSms.SMS_SENT";

	private final static String TAG = VVMApplication.getApplicationTag()
			+ "-ClientSmsHandling";

	/**
	 * SMS Emission enum type
	 * 
	 * 
	 */
	public static enum SMSType {
		STATUS, ACTIVATE, DEACTIVATE;
	}

	/**
	 * Basic constructor of ClientSms object
	 * 
	 * @param type
	 */
	public ClientSms(SMSType type) {
		// A null type throws NullPointerException here. ACTIVATE gives
		// "Activate:pv=<protocol_version>;ct=<client_type>". The default branch lets the final
		// field be definitely assigned on every path.
		switch (type) {
		case STATUS:
			mContent = "STATUS";
			break;
		case ACTIVATE:
			mContent = "Activate:pv="
					+ VVMApplication.getServiceConfiguration().getParameter("protocol_version")
					+ ";ct="
					+ VVMApplication.getServiceConfiguration().getParameter("client_type");
			break;
		case DEACTIVATE:
			mContent = "Deactivate:pv="
					+ VVMApplication.getServiceConfiguration().getParameter("protocol_version")
					+ ";ct="
					+ VVMApplication.getServiceConfiguration().getParameter("client_type");
			break;
		default:
			mContent = "";
			break;
		}
	}

	/**
	 * Both PendingIntents use request code 0 and stay separate only because their Intent actions
	 * differ.
	 */
	boolean sendSMS() {
		// For when the SMS has been sent
		PendingIntent sentPI = PendingIntent.getBroadcast(
				VVMApplication.getContext(), 0, new Intent(SMS_SENT), 0);
		// For when the SMS has been delivered
		PendingIntent deliveredPI = PendingIntent.getBroadcast(
				VVMApplication.getContext(), 0, new Intent(SMS_DELIVERED), 0);
		SmsManager sms = SmsManager.getDefault();
		String sca = VVMApplication.getServiceConfiguration().getParameter("serviceCenter_address");
		sms.sendTextMessage(VVMApplication.getServiceConfiguration().getParameter("destination_number"), sca,
				mContent, sentPI, deliveredPI);
		return true;
	}
}
