package com.dormeren.common.android.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Strategy base class. One concrete subclass is chosen from the platform level and shared
 * process-wide through getAPI().
 */
public abstract class ContactAPI {
	public static final String TAG = VVMApplication.getApplicationTag() + "-ContactAPI";
	/**
	 * api is the static instance we get the API strategy to use from. it acts
	 * as a "holder", bearing the selection logic and the static (read:
	 * "single") object to hold the current Api's strategy class instance.
	 */
	private static ContactAPI api;

	/**
	 * Returns the API strategy class : as
	 * {@link android.provider.ContactsContract.Contacts} was introduced in API
	 * 5, we return a {@link ModernContactAPI} instance if the SDK version is
	 * greater or equals to 5, and a {@link LegacyContactAPI} otherwise.
	 * 
	 * @see ModernContactAPI
	 * @see LegacyContactAPI
	 * @return an instance pertaining to the current API level
	 */
	public final static synchronized ContactAPI getAPI() {
		if (ContactAPI.api == null) {
			String chosenStrategyClassName;
			// ContactsContract exists only from API level 5, so older platforms must use the
			// legacy Contacts provider.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				chosenStrategyClassName = "com.dormeren.common.android.contacts.ModernContactAPI";
			} else {
				chosenStrategyClassName = "com.dormeren.common.android.contacts.LegacyContactAPI";
			}
			// Any failure to load or create the strategy is rethrown unchecked, so getAPI() never
			// returns null.
			try {
				final Class<? extends ContactAPI> apiStrategy = Class.forName(chosenStrategyClassName).asSubclass(
						ContactAPI.class);
				ContactAPI.api = apiStrategy.newInstance();
			} catch (final Exception e) {
				Log.e(TAG, "API Selector crashed");
				throw new IllegalStateException(e);
			}
		}
		return ContactAPI.api;
	}

	/**
	 * Getter for the Content-Provider used to read from Android's Contacts
	 * database.
	 * 
	 * @return the Content Resolver used to get results from the database.
	 */
	public abstract ContentResolver getCr();

	/**
	 * Setter for the content provider. The cr is "lazily" populated otherwise.
	 * 
	 * @param cr
	 *            the new value of the API internal content resolver
	 */
	public abstract void setCr(ContentResolver cr);

	/**
	 * @return The Android intent to be launched for opening the Contact Picker
	 */
	public abstract Intent getContactIntent();

	/**
	 * The legacy strategy returns null when no entry matches. The modern one returns the given
	 * number unchanged.
	 */
	abstract String getContactName(String contactPhoneNumber);

	/**
	 * 
	 * @return The Param String used to pass a phone number to be pre-filled in
	 *         a newly created contact
	 */
	public abstract String getContactInsertIntentParam();

	/**
	 * 
	 * @return The API Contact URI
	 */
	public abstract Uri getAPIContactUri();

	/**
	 * 
	 * @return The API contact name extra
	 */
	public abstract String getAPIContactNameParam();

	/**
	 * 
	 * @return The API contact phone number extra
	 */
	public abstract String getAPIContactPhoneNumberParam();

	/**
	 * 
	 * @return The API contact Item type
	 */
	public abstract String getAPIContactItemType();

	/**
	 * Obtain a {@link ContactWrapper} related to the given phone number by
	 * performing a Contacts database query.
	 * 
	 * @param phoneNumber
	 *            the phone number of the searched entry
	 * @return a {@link ContactWrapper} describing the matching Contacts
	 *         database entry.
	 */
	public abstract ContactWrapper getContact(String phoneNumber);

	/**
	 * The legacy strategy always returns null here. The modern one returns null for an empty id.
	 */
	public abstract Uri getContactLookupUri(String contactLookupUri);

	/**
	 * Both strategies return null for ids of zero or below, so UNMATCHED_CONTACT_ID never yields a
	 * URI.
	 */
	public abstract Uri getContactUri(long contactId);
}
