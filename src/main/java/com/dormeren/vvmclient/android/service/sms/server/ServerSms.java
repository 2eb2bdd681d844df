/*
 * Turns the raw text of a server SMS into a typed message object. createSMS reads the second
 * colon-separated field and passes the whole text to the matching subclass, which parses the rest.
 */
package com.dormeren.vvmclient.android.service.sms.server;

import android.util.Log;

import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.Serializable;

public class ServerSms implements Serializable {

	public static final String SMSMESSAGE = "com.dormeren.vvmclient.SmsMessage";

	private static final long serialVersionUID = 896850713920341218L;

	private static final String TAG = VVMApplication.getApplicationTag() + "-IncomingSms";

	/**
	 * Keeps the complete text exactly as received, including the prefix and type fields, for
	 * getOrigSms.
	 */
	private final String mOrigSms;

	protected ServerSms(final String orig_sms) {
		mOrigSms = orig_sms;
	}

	/**
	 * The split keeps at most three fields, so "x:SYNC:ev=NM;l=5" gives "x", "SYNC" and
	 * "ev=NM;l=5". Fewer than three fields, or a type other than STATUS or SYNC, returns null,
	 * which callers must check.
	 */
	public static ServerSms createSMS(final String incoming_sms) {
		ServerSms sms;
		String mElements[] = incoming_sms.split(":", 3);

		if (mElements.length < 3) {
			Log.i(TAG, "Malformed SMS, ignoring");
			sms = null;
		} else if (mElements[1].equals("STATUS"))
			sms = new StatusServerSms(incoming_sms);
		else if (mElements[1].equals("SYNC"))
			sms = new SyncServerSms(incoming_sms);
		else {
			Log.i(TAG, "Incorrect SMS type " + mElements[1] + ", ignoring");
			sms = null;
		}

		return sms;
	}

	public String getOrigSms() {
		return mOrigSms;
	}

}
