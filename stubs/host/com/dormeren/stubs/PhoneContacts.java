/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps the contacts it is given and answers the queries the app makes from them:
 * phone_lookup/<number> (_id, lookup, display_name, type, photo_id), the e-mail rows of a contact
 * (data/emails with contact_id = ?) and a contact's photo (contacts/<id>/photo).
 */
package com.dormeren.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

public class PhoneContacts extends ContentProvider {

	private static final class Contact {
		final long id;
		final String name;
		final String number;
		final int type;
		final byte[] photo;
		final List<String> emails;

		Contact(long id, String name, String number, int type, byte[] photo, List<String> emails) {
			this.id = id;
			this.name = name;
			this.number = number;
			this.type = type;
			this.photo = photo;
			this.emails = emails;
		}
	}

	private final List<Contact> mContacts = new ArrayList<Contact>();

	/** Registers the provider under the contacts authority of the running phone. */
	public static PhoneContacts install() {
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with a phone number of the given type, an optional photo and its e-mails. */
	public synchronized long add(String name, String number, int type, byte[] photo, String... emails) {
		long id = mContacts.size() + 1;
		mContacts.add(new Contact(id, name, number, type, photo, Arrays.asList(emails)));
		return id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments();
		if ("phone_lookup".equals(path.get(0))) {
			String number = uri.getLastPathSegment();
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Contact c : mContacts) {
				if (PhoneNumberUtils.compare(c.number, number)) {
					cursor.addRow(row(projection, c, null));
				}
			}
			return cursor;
		}
		if ("data".equals(path.get(0)) && "emails".equals(path.get(1))) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Contact c : mContacts) {
				if (null != args && String.valueOf(c.id).equals(args[0])) {
					for (String email : c.emails) {
						cursor.addRow(row(projection, c, email));
					}
				}
			}
			return cursor;
		}
		if ("contacts".equals(path.get(0)) && path.size() == 3 && "photo".equals(path.get(2))) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Contact c : mContacts) {
				if (path.get(1).equals(String.valueOf(c.id)) && null != c.photo) {
					cursor.addRow(row(projection, c, null));
				}
			}
			return cursor;
		}
		// Any other contacts URI gives null here, whereas the real contacts provider answers many
		// more tables and paths.
		return null;
	}

	private static Object[] row(String[] projection, Contact c, String email) {
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			switch (projection[i]) {
				case "_id": case "contact_id": row[i] = c.id; break;
				case "lookup": row[i] = "lookup-" + c.id; break;
				case "display_name": row[i] = c.name; break;
				case "type": row[i] = c.type; break;
				case "number": row[i] = c.number; break;
				case "photo_id": row[i] = null == c.photo ? null : c.id; break;
				case "data15": row[i] = c.photo; break;
				case "data1": row[i] = email; break;
				default: row[i] = null;
			}
		}
		return row;
	}

	@Override
	public String getType(Uri uri) {
		// The real contacts provider gives a MIME type for its URIs; this one always gives null.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is written here: insert gives null, and delete and update below give 0, whereas
		// the real contacts provider stores such changes.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
