/*
 * Builds a contacts phone-lookup URI for a number and reads the display name column from a lookup
 * cursor; the contact-name lookup uses these on SDK level 5 and above.
 */
package com.dormeren.vvmclient.android.storage;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class GetNewUri {
	@TargetApi(5)
	static Uri getURIAPIV5(String phonenum) {
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phonenum));
		return lookupUri;
	}

	@TargetApi(5)
	static String getDisplayNameAPIV5(Cursor cursor) {
		String contactName = cursor.getString(cursor
				.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		return contactName;
	}

}
