/*
 * Groups messages into runs of consecutive messages from one sender, or one contact name when the
 * configuration asks for it, and sorts both messages and groups newest first by deposit date. Keys
 * depend on call order, because the last sender and a run counter persist between getGroupKey
 * calls.
 */
package com.dormeren.vvmclient.android.storage;

import com.dormeren.vvmclient.android.tools.VVMApplication;

public class ChronologicGroupSort extends GroupSort {
	private String mPreviousSender;
	private int mIndex;

	public ChronologicGroupSort() {
		mPreviousSender = null;
		mIndex = 0;
	}

	@Override
	public String getGroupKey(Message msg) {
		String groupKey;
		if (!mAllowGrouping) {
			groupKey = super.getGroupKey(msg);
		} else {
			String sender = VVMApplication.getConfiguration()
					.isNeedGroupByContact() ? super.getMsgContactName(msg
					.getSender()) : msg.getSender();
			if (!sender.equals(mPreviousSender)) {
				mPreviousSender = sender;
				mIndex++;
			}
			// Calls for senders A, A, B, A give keys A1, A1, B2, A3, so a sender who comes back
			// after another starts a new group.
			groupKey = sender + mIndex;
		}
		return groupKey;
	}

	@Override
	protected int compare(Message lhs, Message rhs) {
		return Long.valueOf(rhs.getDepositDate()).compareTo(
				lhs.getDepositDate());
	}

	@Override
	protected int compare(MessageGroup lhs, MessageGroup rhs) {
		Message lhsHeader = lhs.getHeaderMessage();
		Message rhsHeader = rhs.getHeaderMessage();
		return compare(lhsHeader, rhsHeader);
	}

}
