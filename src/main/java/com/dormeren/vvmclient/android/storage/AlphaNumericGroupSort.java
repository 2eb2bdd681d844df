package com.dormeren.vvmclient.android.storage;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Groups by sender, or by contact name when configured. Groups are ordered alphabetically by
 * contact display name, and the anonymous sender's group always comes last.
 */
public class AlphaNumericGroupSort extends GroupSort {
	final String mAnonymous;

	public AlphaNumericGroupSort() {
		mAnonymous = VVMApplication.getContext().getString(
				R.string.operator_anonymous_sender);
	}

	@Override
	public String getGroupKey(Message msg) {
		// The group key is the contact display name or the sender, depending
		// on the configuration
		String key = mAllowGrouping ? (VVMApplication.getConfiguration()
				.isNeedGroupByContact() ? super.getMsgContactName(msg
				.getSender()) : msg.getSender()) : super.getGroupKey(msg);
		return key;
	}

	@Override
	protected int compare(Message lhs, Message rhs) {
		// Arguments are swapped on purpose, so newer deposit dates sort first.
		return Long.valueOf(rhs.getDepositDate()).compareTo(
				lhs.getDepositDate());
	}

	@Override
	protected int compare(MessageGroup lhs, MessageGroup rhs) {
		int result = 0;
		Message lhsHeader = lhs.getHeaderMessage();
		Message rhsHeader = rhs.getHeaderMessage();
		// The same-sender test runs before the anonymous tests. Two anonymous headers therefore
		// compare by date instead of both claiming last place.
		if (lhsHeader.getSender().equals(rhsHeader.getSender())) {
			// Same sender, order by deposit date
			result = compare(lhsHeader, rhsHeader);
		} else if (mAnonymous.equals(lhsHeader.getSender())) {
			// Anonymous is the last group
			result = 1;
		} else if (mAnonymous.equals(rhsHeader.getSender())) {
			// Anonymous is the last group
			result = -1;
		} else {
			// Compare the two contacts names
			String lhsContactName = lhsHeader.getFreshContactInfo()
					.getDisplayName();
			String rhsContactName = rhsHeader.getFreshContactInfo()
					.getDisplayName();
			// Different senders can map to one contact, so equal names fall back to date order.
			if (lhsContactName.equals(rhsContactName)) {
				result = compare(lhsHeader, rhsHeader);
			} else {
				result = lhsContactName.compareTo(rhsContactName);
			}
		}
		return result;
	}

}
