package com.dormeren.common.android.contacts;

import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.HashMap;

/**
 * Process-wide cache of contact lookups, keyed by the exact phone-number string. Two spellings of
 * the same number are cached as separate entries.
 */
public final class ContactCache {
	private static ContactCache mCache;
	private static final String TAG = VVMApplication.getApplicationTag() + "-ContactCache";
	/**
	 * mApi is the static instance we get the API strategy to use from. it acts
	 * as a "holder" for the current Api's strategy class instance.
	 */
	private static ContactAPI mApi = ContactAPI.getAPI();

	/**
	 * Unmatched results are stored too. A number with no contact is not queried again until
	 * refreshContact, getUpToDateContact or wipe is called.
	 */
	private final HashMap<String, ContactWrapper> mContactMap;

	/**
	 * Default constuctor. Sets up the map
	 */
	private ContactCache() {
		mContactMap = new HashMap<String, ContactWrapper>();
	}

	/**
	 * Getter for the Singleton instance of the cache
	 * 
	 * @return the singleton cache instance
	 */
	public static synchronized ContactCache getInstance() {
		if (null == mCache) {
			mCache = new ContactCache();
		}
		return mCache;
	}

	/**
	 * Wipes the instance's internal cache
	 */
	public synchronized void wipe() {
		Log.i(TAG, "wiping ContactMap, " + mContactMap.size() + " entries");
		mContactMap.clear();
	}

	/**
	 * If the requested phone number is found, then it returns the
	 * {@link ContactWrapper} previously associated to the given phone number It
	 * if exists, otherwise returns the "unmatched contact" special
	 * {@link ContactWrapper}.
	 * 
	 * If the requested number is not found in the internal cache, this method
	 * triggers a new query in order to fetch the most up to date result for
	 * this number to the Contacts database.
	 * 
	 * @see {@link #getUpToDateContact(String)}
	 * @param phoneNumber
	 *            the phoneNumber of the requested {@link ContactWrapper}
	 * @return the requested no-nullable {@link ContactWrapper}
	 */
	public synchronized ContactWrapper getContact(final String phoneNumber) {

		if (Application.DEBUG) {
			Log.d(TAG, "getting contact from cache for number " + phoneNumber);
		}

		ContactWrapper contact = null;
		// Uses containsKey rather than a null test. Every strategy result stored here is non-null,
		// so a hit never returns null.
		if (!mContactMap.containsKey(phoneNumber)) {
			if (Application.DEBUG) {
				Log.d(TAG, "Cache miss for number " + phoneNumber);
			}
			contact = getUpToDateContact(phoneNumber);
		} else {
			if (Application.DEBUG) {
				Log.d(TAG, "Cache hit for number " + phoneNumber);
				Log.d(TAG, "Associated contact :  " + mContactMap.get(phoneNumber).toString());
			}
			contact = mContactMap.get(phoneNumber);
		}
		return contact;
	}

	/**
	 * Triggers a query to the Contacts database for a fresh {@link ContactWrapper}
	 * for a given phone number.
	 * 
	 * @param phoneNumber
	 *            the phoneNumber of the requested {@link ContactWrapper}
	 * @return the requested no-nullable {@link ContactWrapper}
	 */
	public synchronized ContactWrapper getUpToDateContact(final String phoneNumber) {
		ContactWrapper contact;
		// Always queries and overwrites any existing entry. The cache lock is held during the
		// provider query, so a slow query blocks every other cache call.
		contact = mApi.getContact(phoneNumber);
		mContactMap.put(phoneNumber, contact);
		return contact;
	}

	/**
	 * Same as {@link #getUpToDateContact(String)}, without returning the value
	 * 
	 * @see #getUpToDateContact(String)
	 */
	public synchronized void refreshContact(final String phoneNumber) {
		// Holds the same lock as getContact, so readers never see the entry half-replaced.
		mContactMap.put(phoneNumber, mApi.getContact(phoneNumber));
	}
}
