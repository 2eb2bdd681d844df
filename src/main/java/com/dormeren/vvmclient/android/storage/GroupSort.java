/*
 * Base for message grouping strategies: subclasses define the group key and the ordering of
 * messages and of groups. The two orderings are exposed as Comparator objects that delegate to the
 * abstract compare methods. The class also resolves a phone number to a contact display name
 * through the contacts provider and falls back to the number itself.
 */
package com.dormeren.vvmclient.android.storage;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.Comparator;
import java.util.UUID;

public abstract class GroupSort {
	/**
	 * Comparators are built once, so every getter call returns the same instance, and they
	 * dispatch to the subclass's compare overrides.
	 */
	private final Comparator<Message> mMessageComparator = new Comparator<Message>() {
		@Override
		public int compare(Message lhs, Message rhs) {
			return GroupSort.this.compare(lhs, rhs);
		}
	};
	private final Comparator<MessageGroup> mMessageGroupComparator = new Comparator<MessageGroup>() {
		@Override
		public int compare(MessageGroup lhs, MessageGroup rhs) {
			return GroupSort.this.compare(lhs, rhs);
		}
	};
	/**
	 * Subclasses fall back to the base getGroupKey when this is false.
	 */
	protected boolean mAllowGrouping;

	public GroupSort() {
		this(true);
	}

	public GroupSort(boolean allowGrouping) {
		mAllowGrouping = allowGrouping;
	}

	/**
	 * A fresh random key per call, so no two messages share a group.
	 */
	public String getGroupKey(Message msg) {
		return UUID.randomUUID().toString();
	}

	public final void allowGrouping(boolean allowGrouping) {
		mAllowGrouping = allowGrouping;
	}

	public final Comparator<Message> getMessageComparator() {
		return mMessageComparator;
	}

	public final Comparator<MessageGroup> getMessageGroupComparator() {
		return mMessageGroupComparator;
	}

	/**
	 * Queries PhoneLookup on SDK level 5 (ECLAIR) and above, and the older Contacts API below
	 * that. Returns the first match's display name, or the number itself when there is no cursor,
	 * no row or an empty name; an unknown number comes back unchanged.
	 */
	protected String getMsgContactName(String msgNumber) {
		String contactName = null;
		String projection[];
		Cursor cursorPhoneLookup = null;
		Uri lookupUri;

		if (VVMApplication.getServiceConfiguration().getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
			lookupUri = GetNewUri.getURIAPIV5(msgNumber);
			projection = new String[] { BaseColumns._ID,
					ContactsContract.PhoneLookup.LOOKUP_KEY,
					ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.TYPE,
					ContactsContract.PhoneLookup.PHOTO_ID };
		} else {
			lookupUri = Uri.withAppendedPath(
					android.provider.Contacts.ContactMethods.CONTENT_URI,
					Uri.encode(msgNumber));
			projection = new String[] { BaseColumns._ID,
					android.provider.Contacts.Phones.DISPLAY_NAME,
					android.provider.Contacts.Phones.TYPE };
		}

		if (lookupUri != null) {
			cursorPhoneLookup = VVMApplication.getContext()
					.getContentResolver()
					.query(lookupUri, projection, null, null, null);
		}
		// The cursor is closed on both branches before the name is returned.
		if (cursorPhoneLookup != null && cursorPhoneLookup.moveToNext()) {
			if (VVMApplication.getServiceConfiguration().getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
				contactName = GetNewUri
						.getDisplayNameAPIV5(cursorPhoneLookup);
			} else {
				contactName = cursorPhoneLookup
						.getString(cursorPhoneLookup
								.getColumnIndex(android.provider.Contacts.Phones.DISPLAY_NAME));
			}
			cursorPhoneLookup.close();
			if (TextUtils.isEmpty(contactName)) {
				contactName = msgNumber;
			}
		} else {
			if (cursorPhoneLookup != null) {
				cursorPhoneLookup.close();
			}
			contactName = msgNumber;
		}
		return contactName;
	}

	protected abstract int compare(Message lhs, Message rhs);

	protected abstract int compare(MessageGroup lhs, MessageGroup rhs);
}
