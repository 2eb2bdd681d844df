package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;

/**
 * this action will mark the selected unread messages as read
 */
public class SaveMessage extends MultiMessageAction {

	@Override
	protected int doApply(boolean commit) {
		int impacted = 0;
		for (Message message : mMessages) {
			message.setStatus(Message.Status.READ);
			// The status changes in memory even when commit is false; only successful storage
			// updates are counted.
			if (commit && message.updateInStorage()) {
				impacted++;
			}
		}
		return impacted;
	}

	/*package*/ boolean mustBePresent(Message message) {
		// Offered only for unread messages, on top of the feature setting.
		return super.mustBePresent(message)
				&& Message.Status.UNREAD == message.getStatus() ;
	}
}
