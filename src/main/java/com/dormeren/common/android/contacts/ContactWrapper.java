package com.dormeren.common.android.contacts;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.ArrayList;

/**
 * this class is a Value Object for holding cached results from the Android
 * Contacts Apis.
 */
public class ContactWrapper {

	/**
	 * Marks a number with no contact entry. It is not positive, so the strategies' getContactUri
	 * returns null for it.
	 */
	public static final long UNMATCHED_CONTACT_ID = -1;

	private String displayName;
	private String callNumber;
	private String lookupId;
	private String label;
	private Bitmap image;
	private ArrayList<String> email;

	public Bitmap getImage() {
		return image;
	}

	public void setImage(final Bitmap img) {
		image = img;
	}

	public String getLabel() {
		return label;
	}

	public String getLookupId() {
		return lookupId;
	}

	public void setLookupId(final String lookupId) {
		this.lookupId = lookupId;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * Contact Id, as used in the Contacts Application, also found in the common
	 * columns of the database
	 */
	private long id;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String dName) {
		displayName = dName;
	}

	public String getPhone() {
		return callNumber;
	}

	public void setPhone(final String phone) {
		callNumber = phone;
	}

	/**
	 * Returns the stored list itself, or null when no address was ever added.
	 */
	public ArrayList<String> getMail() {
		return email;
	}

	public void setMail(final ArrayList<String> emails) {
		email = emails;
	}

	/**
	 * adds an email to a contact
	 * 
	 * @param email
	 *            the email to add
	 */
	public void addMail(final String email) {
		// The list is created on first use, so contacts without addresses keep a null email, like
		// the unmatched contact.
		if (this.email == null) {
			this.email = new ArrayList<String>();
		}
		this.email.add(email);
	}

	/**
	 * 
	 * @return true if this contact has yet to be matched to a contact database
	 *         entry, false otherwise
	 */
	public boolean isUnmatched() {
		return (UNMATCHED_CONTACT_ID == id);
	}

	static ContactWrapper getUnmatchedContact(String phoneNumber) {
		final ContactWrapper cw = new ContactWrapper();
		final Context ctx = VVMApplication.getContext();
		// phoneNumber must be non-null. The anonymous-sender marker is compared case-insensitively
		// and replaced by the localized anonymous name. Any other number is displayed as given.
		if (phoneNumber.equalsIgnoreCase(ctx.getString(R.string.operator_anonymous_sender))) {
			cw.displayName = ctx.getString(R.string.anonymous_name);
		} else {
			cw.displayName = phoneNumber;
		}
		cw.id = UNMATCHED_CONTACT_ID;
		cw.lookupId = null;
		// The label is empty rather than null, while every other optional field is null.
		cw.label = "";
		cw.image = null;
		cw.callNumber = null;
		cw.email = null;
		return cw;
	}

	/**
	 * Trivial toString override
	 */
	@Override
	public String toString() {
		return getDisplayName() + "(" + getId() + ") : " + getMail() + " " + getPhone() + " " + getLabel();
	}

}
