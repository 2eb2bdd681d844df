/*
 * Implements the contact strategy on top of the legacy android.provider.Contacts tables.
 * getContact resolves a number in two steps: getContactName finds a display name through the
 * phones filter URI, then a people filter query on that name supplies the id, name, phone type and
 * label. Emails and the photo are then read using that id. When either lookup finds nothing, the
 * unmatched wrapper is returned instead. The content resolver is taken from the application
 * context on first use unless setCr supplied one earlier.
 */
package com.dormeren.common.android.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Legacy Contact API, supplying properties and methods to access the legacy
 * Contact API
 */
public class LegacyContactAPI extends ContactAPI {
	private ContentResolver cr;

	@Override
	public Uri getAPIContactUri() {
		return Contacts.People.CONTENT_URI;
	}

	@Override
	public String getContactInsertIntentParam() {
		return "phone";
	}

	@Override
	public ContentResolver getCr() {
		// The resolver is fetched once and kept in the field, so a value passed to setCr before
		// this call is used instead.
		if (cr == null) {
			cr = VVMApplication.getContext().getContentResolver();
		}
		return cr;
	}

	@Override
	public void setCr(final ContentResolver cr) {
		this.cr = cr;
	}

	@Override
	public Intent getContactIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}

	@Override
	public String getContactName(String contactPhoneNumber) {
		final String[] projection = { "display_name", "number" };
		// lookup contact by phone number
		final Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(contactPhoneNumber));
		final Cursor phones = getCr().query(contactUri, projection, null, null, null);
		String contactName = null;
		// Only the first matching phone row counts; with no match, or a null cursor, the method
		// returns null, which getContact treats as unmatched.
		if (phones != null && phones.moveToFirst()) {
			contactName = phones.getString(phones.getColumnIndex("display_name"));
		}
		// The cursor is closed whether or not a row was read.
		if (phones != null) {
			phones.close();
		}
		return contactName;
	}

	@Override
	public ContactWrapper getContact(final String phoneNumber) {
		Log.i(TAG, "getting contact for number " + phoneNumber);
		ContactWrapper contact = null;
		String name = getContactName(phoneNumber);
		if (null == name) {
			contact = ContactWrapper.getUnmatchedContact(phoneNumber);
		} else {
			final String[] projection = { "_id", "display_name", "type", "label" };
			// This second lookup filters people by the name found, not by the number, so the first
			// person row carrying that name supplies the id and label.
			final Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(name));
			final Cursor contactCursor = getCr().query(uri, projection, null, null, null);
			if (contactCursor != null && contactCursor.moveToFirst()) {
				contact = new ContactWrapper();
				final long id = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				contact.setPhone(phoneNumber);
				contact.setId(id);
				contact.setDisplayName(contactCursor.getString(contactCursor.getColumnIndex("display_name")));

				final int phoneType = contactCursor.getInt(contactCursor.getColumnIndex("type"));
				final String phoneLabel = contactCursor.getString(contactCursor.getColumnIndex("label"));
				// getDisplayLabel turns the numeric phone type plus any custom label into readable
				// text.
				contact.setLabel(Contacts.Phones.getDisplayLabel(VVMApplication.getContext(), phoneType, phoneLabel, null)
						.toString());

				// The person cursor is closed before the email and photo queries reuse the
				// resolver.
				contactCursor.close();

				try {
					// email fetching
					final Cursor emailCur = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, new String[] { "data" },
							"contact_methods.person = ?", new String[] { Long.toString(id) }, null);

					// Each email row is added in cursor order; with no rows the mail list stays
					// null.
					if (emailCur != null && emailCur.moveToFirst()) {
						contact.addMail(emailCur.getString(emailCur.getColumnIndex("data")));
						while (emailCur.moveToNext()) {
							contact.addMail(emailCur.getString(emailCur.getColumnIndex("data")));
						}
					}
					if (emailCur != null) {
						emailCur.close();
					}
				} catch (final SQLException sqle) {
					// A query failure only drops the emails; the contact is still returned.
					Log.e(TAG, "sql exception :" + sqle.getLocalizedMessage());
				}
				try {
					// A contact id of zero or less gives a null URI here; any failure while
					// loading leaves the image null.
					final Bitmap bimg = Contacts.People.loadContactPhoto(VVMApplication.getContext(), getContactUri(id),
							0, null);
					contact.setImage(bimg);
				} catch (final Exception e) {
					contact.setImage(null);
				}

			} else {
				contact = ContactWrapper.getUnmatchedContact(phoneNumber);
			}
		}
		return contact;
	}

	// the legacy API has no lookup URIs
	@Override
	public Uri getContactLookupUri(final String contactLookupUri) {
		return null;
	}

	@Override
	public Uri getContactUri(final long contactId) {
		// Ids of zero or below, including UNMATCHED_CONTACT_ID (-1), map to null rather than to a
		// URI.
		return contactId > 0 ? Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(contactId)) : null;
	}

	@Override
	public String getAPIContactNameParam() {
		return "name";
	}

	@Override
	public String getAPIContactPhoneNumberParam() {
		return "phone";
	}

	@Override
	public String getAPIContactItemType() {
		return "vnd.android.cursor.item/person";
	}
}
