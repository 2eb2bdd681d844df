/*
 * Implements the contact strategy on the ContactsContract provider. getContact makes a single
 * PhoneLookup query for the number and reads the id, display name and phone type from the first
 * row. It then collects email rows by contact id and decodes the photo stream with decoding
 * options sized from the contact_picture_size resource. When the lookup returns no row, the
 * unmatched wrapper is returned. getContactName falls back to the number itself when nothing
 * matches, so it never returns null for a non-null input.
 */
package com.dormeren.common.android.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Modern (i.e. Android API level 5 and above) Contact API, supplying properties
 * and methods to access the modern Contact API
 */
public class ModernContactAPI extends ContactAPI {
	private ContentResolver cr;
	/**
	 * Decoding options shared by all contact picture loads.
	 */
	private final BitmapFactory.Options imgOptions;

	public ModernContactAPI() {
		imgOptions = new BitmapFactory.Options();
		// getDimension yields pixels as a float, and the cast truncates, so 48.7 becomes 48.
		final int pictureSize = (int) VVMApplication.getContext().getResources().getDimension(R.dimen.contact_picture_size);
		imgOptions.outHeight = pictureSize;
		imgOptions.outWidth = pictureSize;
		// inPurgeable lets the system reclaim pixel memory of the decoded bitmaps.
		imgOptions.inPurgeable = true;
	}

	public Uri getAPIContactUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	public String getContactInsertIntentParam() {
		return "phone";
	}

	public ContentResolver getCr() {
		if (cr == null) {
			cr = VVMApplication.getContext().getContentResolver();
		}
		return cr;
	}

	public void setCr(final ContentResolver cr) {
		this.cr = cr;
	}

	public String getContactName(String contactPhoneNumber) {
		Log.i(TAG, "getting contact for number " + contactPhoneNumber);

		// The number is the default, so a miss returns the number and not null.
		String contactName = contactPhoneNumber;
		final String[] contactProjection = new String[] { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME, };

		final Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(contactPhoneNumber));
		final Cursor contactCursor = getCr().query(phoneLookupUri, contactProjection, null, null, null);
		if (contactCursor != null && contactCursor.moveToFirst()) {
			// Unlike getColumnIndex, getColumnIndexOrThrow throws if the column is absent instead
			// of returning -1.
			final int dNameColumn = contactCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
			contactName = contactCursor.getString(dNameColumn);
		}
		if (contactCursor != null) {
			contactCursor.close();
		}
		return contactName;
	}

	public ContactWrapper getContact(final String phoneNumber) {
		ContactWrapper contact;
		// the columns we want to extract from the phone lookup
		final String[] contactProjection = new String[] { "_id", "lookup", "display_name", "type", "photo_id", };
		final Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		final Cursor contactCursor = getCr().query(phoneLookupUri, contactProjection, null, null, null);
		if (contactCursor != null && contactCursor.moveToFirst()) {
			contact = new ContactWrapper();
			final long id = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
			if (Application.DEBUG) {
				Log.v(TAG, "contact found for number " + phoneNumber + ", ID id set to " + id);
			}
			contact.setId(id);
			contact.setPhone(phoneNumber);
			contact.setDisplayName(contactCursor.getString(contactCursor.getColumnIndex("display_name")));
			final int type = contactCursor.getInt(contactCursor.getColumnIndex("type"));
			// getTypeLabel maps the numeric type to a system-localized string such as "Mobile";
			// the null argument is the custom label.
			final String typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(Resources.getSystem(), type,
					null).toString();
			contact.setLabel(typeLabel);

			// The id is appended to the contacts URI to address this contact's photo.
			final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					Uri.encode(Long.toString(id)));
			// The stream is null when the contact has no photo; it is checked before decoding.
			final InputStream bimg = ContactsContract.Contacts.openContactPhotoInputStream(VVMApplication.getContext()
					.getContentResolver(), contactUri);
			contactCursor.close();

			final Cursor cMail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA1 },
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { Long.toString(id) },
					null);
			cMail.moveToFirst();
			// Each email row is added in order; when there are no rows the mail list stays null.
			if (!cMail.isAfterLast()) {
				if (cMail.moveToFirst()) {
					while (!cMail.isAfterLast()) {
						contact.addMail(cMail.getString(cMail
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
						cMail.moveToNext();
					}
				}
				cMail.close();
			}
			try {
				// A null or empty stream leaves the image null without attempting a decode.
				if (bimg == null || bimg.available() <= 0) {
					contact.setImage(null);
				} else {
					// decodeStream returns null for data it cannot decode; that case also leaves
					// the image null.
					final Bitmap bitimg = BitmapFactory.decodeStream(bimg, null, imgOptions);
					if (bitimg == null) {
						contact.setImage(null);
					} else {
						contact.setImage(bitimg);
					}
				}
				if (bimg != null) {
					bimg.close();
				}
			} catch (final IOException e) {
				// An IOException from available, decode or close clears the image, and the contact
				// is still returned.
				Log.e(TAG, "error processing contact image : " + e.getMessage());
				contact.setImage(null);
			}
			if (cMail != null) {
				cMail.close();
			}
			if (contactCursor != null) {
				contactCursor.close();
			}
		} else {
			// On a miss the cursor is closed before the fallback wrapper is built.
			if (contactCursor != null) {
				contactCursor.close();
			}
			contact = ContactWrapper.getUnmatchedContact(phoneNumber);
		}
		return contact;
	}

	public Uri getContactLookupUri(final String contactLookupId) {
		// An empty lookup id gives null; otherwise the id is appended to the lookup URI.
		return contactLookupId.length() > 0 ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
				contactLookupId) : null;
	}

	@Override
	public Uri getContactUri(final long contactId) {
		// Ids of zero or below, including UNMATCHED_CONTACT_ID, give null.
		return contactId > 0 ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contactId))
				: null;
	}

	public Intent getContactIntent() {
		// ACTION_PICK on the contacts URI opens the contact picker.
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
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
		// MIME type of a single contact row in this provider.
		return "vnd.android.cursor.item/contact";
	}
}
