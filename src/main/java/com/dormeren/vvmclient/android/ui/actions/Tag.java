package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.MessageDetailActivity;

/**
 * this action will tag the selected messages with the configured tag
 */
public class Tag extends TagAction {

	@Override
	protected int doApply(boolean commit) {
		// In read-only mode nothing is tagged; a warning is shown and 0 is returned, so no toast
		// appears.
		if (!VVMApplication.readOnlyMode()) {

			int impacted = 0;
			for (Message message : mMessages) {
				message.setTag(getName());
				if (commit && message.updateInStorage()) {
					impacted++;
				}
				// Trashing an unread message also cancels the new-message notification.
				if ("trash".equals(getName()) && Message.Status.UNREAD == message.getStatus())
					NewMessageNotification.cancelNotification();
			}
			// On the detail screen the activity is closed after tagging.
			if (mContext instanceof MessageDetailActivity) {
				((MessageDetailActivity) mContext).finish();
			}
			return impacted;
		}
		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.action_warn_read_only_title)
				.setMessage(R.string.action_warn_read_only_msg)
				.setNeutralButton(android.R.string.ok, null).show();
		return 0;
	}

	/**
	 * check if the tag operation is possible or whether it needs to be blocked
	 * the default implementation will ensure that the target message is not
	 * already in the requested tag, that trashed messages can't be put in
	 * favorites, that empty call captures can't be put in favorites or trash
	 * and that partially synchronized messages can't be trashed
	 */
	/*package*/ boolean mustBePresent(Message message) {

		// The base checks (feature setting, expiry and on_unread) apply first. The tag name from
		// the XML must be set, or getName().equals throws.
		return super.mustBePresent(message)
				&& ! getName().equals(message.getTag())
				&& !(("trash" .equals(message.getTag()) && "favorites" .equals(getName())))
				&& !(("favorites" .equals(getName()) || ("trash" .equals(getName()))) && Message.Type.X_EMPTY_CALL_CAPTURE == message.getType())
				&& ! ("trash" .equals(getName()) && Message.SyncState.PARTIAL.equals(message.getSynchronizationState()));
	}

	@Override
	public boolean shallBeDisabled() {

		// Favorites stays enabled in read-only mode; other tags follow the read-only rule.
		return super.shallBeDisabled()
				&& !"favorites".equals(getName());
	}

}
