package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * general implementation of a message action that knows how to apply to
 * multiple message derived class that will broadcast the general action to all
 * the messages provided
 */
public abstract class MultiMessageAction extends MessageAction {

	protected boolean mSilent = false;

	@Override
	protected void apply(boolean silent, boolean commit) {
		// With no messages nothing runs and no toast is shown.
		if (!mMessages.isEmpty()) {
			// Kept in a field because toastResult is public and reads it instead of taking a
			// parameter.
			mSilent = silent;
			toastResult(doApply(commit));
		}
	}


	/**
	 * Execute the action on the messages
	 * @param commit whether to update the DB
	 * @return number of messages updated in the DB by the action
	 */
	protected abstract int doApply(boolean commit);

	/**
	 * print a global result informing the user about how many messages were
	 * concerned by this action the result is displayed for a predefined timeout
	 * (short). no message will be displayed if: <li>there was actually no
	 * impacted message</li> <li>the result toast was explicitly inhibited by
	 * the application (generally a programming error)</li>
	 * 
	 * @param impacted number of impacted messages (whereas the total number of
	 *            selected messages could be different)
	 */
	public void toastResult(int impacted) {
		// Requires not silent, a positive count and a non-zero toast id. With commit false, the
		// subclasses shown count nothing, so a preview never toasts.
		if (!mSilent && impacted > 0 && 0 != mToastId) {
			ToastManager.getInstance().shortQuantityToast(mContext, mToastId,
				impacted);
		}
	}

	/**
	 * implement the method from the supper class: Action defaults
	 * implementation will directly give action text the integer field associated
	 * with the action element
	 */
	public String getText() {

		// The message count chooses the plural form and fills it; with 3 messages, the "other"
		// form is used with 3 inserted.
		int quantity = mMessages.size();
		return mContext.getResources().getQuantityString(mTextId, quantity,
			quantity);
	}

	/**
	 * Implement the method from the super class: Action will disable the
	 * action if the application is switched to read only mode
	 */
	public boolean shallBeDisabled() {

		return VVMApplication.readOnlyMode();
	}
}
