package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.MessageDetailActivity;

/**
 * remove tag (untag) a list of messages this class derived directly from
 * TagAction as in the general case these operations share some similarities but
 * Untag is different in nature. Untag will clear the tag of the selected
 * messages.
 */
public class Untag extends TagAction {

	@Override
	protected int doApply(boolean commit) {
		// In read-only mode nothing is untagged; a warning is shown and 0 is returned, so no toast
		// appears.
		if (!VVMApplication.readOnlyMode()) {
			int impacted = 0;
			for (Message message : mMessages) {
				// The tag is cleared in memory even when commit is false; only successful storage
				// updates are counted.
				message.setTag(null);
				if (commit && message.updateInStorage()) {
					impacted++;
				}
			}
			// On the detail screen the activity is closed after untagging.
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
	 * indicate whether the action must be presented for the given message this
	 * is a refinement with respect to the TagAction one, as we also demand
	 * that the message (message.getTag()) is stamped with the respective tag
	 */
	/*package*/ boolean mustBePresent(Message message) {

		// Offered only when the message carries this action's tag; the tag name must be set, or
		// this call throws.
		return super.mustBePresent(message) && getName().equals(message.getTag());
	}
}
