package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;

/**
 * general implementation of a message action that applies only to the first
 * of the messages provided
 */
public abstract class SingleMessageAction extends MessageAction {

	@Override
	public void apply(boolean silent, boolean commit) {
		// Only the first message is used; silent and commit are ignored.
		if (! mMessages.isEmpty()) {
			doApply(mMessages.get(0));
		}
	}

	abstract void doApply(Message message);
}
