/*
 * Opens an SMS composer addressed to the message's sender. The composer has no recipient when the
 * sender is null, empty or equal to the operator's anonymous label, ignoring case.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;

public class SendSMS extends SingleMessageAction {

	@Override
	protected void doApply(Message message) {

		Intent sendSMSIntent;
		final String number = message.getSender();
		final String anonymous = mContext
			.getString(R.string.operator_anonymous_sender);
		if ((null == number) || (0 >= number.length())
				|| number.equalsIgnoreCase(anonymous)) {
			sendSMSIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
		} else {
			sendSMSIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("sms:" + number));
		}

		sendSMSIntent.putExtra("exit_on_sent", true);
		mContext.startActivity(sendSMSIntent);
	}

	/**
	 * Returning true skips the feature check in MessageAction, so the action is offered for every
	 * message.
	 */
	@Override
	public boolean mustBePresent(Message message) {
		return true;
	}
}
