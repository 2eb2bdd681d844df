/*
 * Builds an ACTION_SEND intent for the first address in the message's cached contact info and
 * starts it from a background AsyncTask. When the contact has several addresses, a dialog lets the
 * user pick one first.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;

import java.util.ArrayList;

public class SendMail extends SingleMessageAction {

	private StartEmailActivityTask startEmailActivityTask = null;

	@Override
	protected void doApply(Message message) {

		final Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
		sendMailIntent.setType("plain/text");
		sendMailIntent.putExtra("exit_on_sent", true);
		sendMailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once.
		startEmailActivityTask = new StartEmailActivityTask();
		final ArrayList<String> mail = message.getCachedContactInfo().getMail();
		// With no address list, an empty string is put as the email extra and no recipient is
		// chosen.
		if (null == mail) {
			sendMailIntent.putExtra(Intent.EXTRA_EMAIL, "");
			startEmailActivityTask.execute(sendMailIntent);
		} else if (1 == mail.size()) {
			sendMailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { mail.get(0) });
			startEmailActivityTask.execute(sendMailIntent);
		} else {
			AlertDialog.Builder sel_builder = new AlertDialog.Builder(mContext);
			sel_builder.setTitle(R.string.action_send_mail_text);
			sel_builder.setItems(mail.toArray(new CharSequence[mail.size()]),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendMailIntent.putExtra(Intent.EXTRA_EMAIL,
									new String[] { mail.get(which) });
							startEmailActivityTask.execute(sendMailIntent);
						}
					});
			sel_builder.show();
		}
	}

	private class StartEmailActivityTask extends AsyncTask<Intent, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Intent... params) {
			mContext.startActivity(params[0]);
			return true;
		}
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
