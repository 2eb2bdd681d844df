/*
 * Holds one record of the provider's Greetings table: its name, server id, type, audio file and
 * active state. Instances come from fromCursor, createInStorage or getFakeDefault. Each setter
 * changes its field and queues the new column value, and updateInStorage writes the queued values
 * to the row with the matching _id. Once deleteInStorage succeeds, the object is marked deleted
 * and later updates and deletes return false. Serialization carries the file as a string and drops
 * queued changes.
 */
package com.dormeren.vvmclient.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class Greeting implements Serializable {
	public static enum State {
		INACTIVE, ACTIVE, PENDING;

		/**
		 * Stored values are ordinals, so the constant order must stay fixed for existing rows; an
		 * index outside 0..2, negative ones included, falls back to INACTIVE.
		 */
		static State fromInt(int value) {
			State result = INACTIVE;
			try {
				result = State.values()[value];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			return result;
		}

		public Integer value() {
			return this.ordinal();
		}
	}

	public static enum Type {
		CUSTOM_GREETING, NAME_GREETING, DEFAULT_GREETING;

		/**
		 * Any index outside 0..2 yields CUSTOM_GREETING; value() writes the ordinal that this
		 * reads back.
		 */
		static Type fromInt(int value) {
			Type result = CUSTOM_GREETING;
			try {
				result = Type.values()[value];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			return result;
		}

		public Integer value() {
			return this.ordinal();
		}

		/**
		 * DEFAULT_GREETING falls to the default branch and gets the default text.
		 */
		public String getStandardDisplayString() {
			String result;
			switch (this) {
			case CUSTOM_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_type_custom_text);
				break;
			case NAME_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_type_name_text);
				break;
			default:
				result = VVMApplication.getContext().getString(
						R.string.greeting_type_default_text);
			}
			return result;
		}

		/**
		 * DEFAULT_GREETING has no notice and returns null.
		 */
		public String getNotice() {
			String result = null;
			switch (this) {
			case CUSTOM_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_setup_notice_custom_text);
				break;
			case NAME_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_setup_notice_name_text);
				break;
			case DEFAULT_GREETING:
				break;
			}
			return result;
		}

		/**
		 * Unlike getStandardDisplayString, DEFAULT_GREETING maps to the standard greeting title
		 * string here.
		 */
		public String getName() {
			String result = null;
			switch (this) {
			case CUSTOM_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_type_custom_text);
				break;
			case NAME_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_type_name_text);
				break;
			case DEFAULT_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_stdgreeting_title);
				break;
			}
			return result;
		}

		/**
		 * Returns an empty string rather than null for DEFAULT_GREETING; the custom and name types
		 * share one description.
		 */
		public String getDescription() {
			String result = "";
			switch (this) {
			case CUSTOM_GREETING:
			case NAME_GREETING:
				result = VVMApplication.getContext().getString(
						R.string.greeting_stdgreeting_des_text);
				break;
			case DEFAULT_GREETING:
				break;
			}
			return result;
		}
	}

	public static final String GREETING_OBJ = "GREETING_OBJ";

	private final static String TAG = Greeting.class.getSimpleName();

	private String mName;
	private long mServerId;
	private Type mType;
	private transient Uri mFile;
	private State mState;
	private final long mKey;
	/**
	 * Column values changed since the last successful update, keyed by column name; they are
	 * cleared only after exactly one row is updated.
	 */
	private transient ContentValues mUpdateValues = new ContentValues();
	/**
	 * Set once the row is deleted; from then on updateInStorage and deleteInStorage return false.
	 */
	private boolean mDeleted;

	// Value returned by getColumnIndex when the column is missing
	private static final int INVALID_COLUMN = -1;

	/**
	 * These values stand for any column missing from the cursor; Type.fromInt(0) is
	 * CUSTOM_GREETING.
	 */
	private Greeting(long key) {
		mName = "default_greeting";
		mServerId = 0;
		mType = Type.fromInt(0);
		mState = State.INACTIVE;
		mUpdateValues.clear();
		mDeleted = false;
		mKey = key;
	}

	/**
	 * Returns null when the cursor is closed or has no _id column. Other missing columns keep the
	 * constructor defaults. It reads the current row, so the caller must position the cursor
	 * first, and the result has no queued changes.
	 */
	static public Greeting fromCursor(final Cursor greetingCursor) {
		Greeting result;
		if (greetingCursor.isClosed()) {
			result = null;
		} else {
			int columnIndex = greetingCursor.getColumnIndex("_id");
			if (INVALID_COLUMN == columnIndex) {
				result = null;
			} else {
				result = new Greeting(greetingCursor.getLong(columnIndex));

				columnIndex = greetingCursor.getColumnIndex("NAME");
				if (INVALID_COLUMN != columnIndex) {
					result.mName = greetingCursor.getString(columnIndex);
				}

				columnIndex = greetingCursor.getColumnIndex("SERVER_ID");
				if (INVALID_COLUMN != columnIndex) {
					result.mServerId = greetingCursor.getLong(columnIndex);
				}

				columnIndex = greetingCursor.getColumnIndex("TYPE");
				if (INVALID_COLUMN != columnIndex) {
					result.mType = Type.fromInt(greetingCursor
							.getInt(columnIndex));
				}

				columnIndex = greetingCursor.getColumnIndex("FILE");
				if (INVALID_COLUMN != columnIndex) {
					result.mFile = Uri.parse(greetingCursor
							.getString(columnIndex));
				}

				columnIndex = greetingCursor.getColumnIndex("ACTIVE");
				if (INVALID_COLUMN != columnIndex) {
					result.mState = State.fromInt(greetingCursor
							.getInt(columnIndex));
				}
			}
		}
		return result;
	}

	// Greeting not backed by a storage record
	public static Greeting getFakeDefault() {
		// Keeps the INACTIVE state and has no file; the name is the localized standard greeting
		// title.
		Greeting result = new Greeting(0);
		result.mType = Type.DEFAULT_GREETING;
		result.mName = Type.DEFAULT_GREETING.getName();
		return result;
	}

	public static Greeting createInStorage(Uri file, Type type, long serverUID,
			State state) {
		// NAME is not put here, and the returned object holds only the new key: its other fields
		// keep the constructor defaults, not the inserted values.
		ContentValues values = new ContentValues();
		values.put("FILE", file.toString());
		values.put("TYPE", type.value());
		values.put("SERVER_ID", Long.valueOf(serverUID));
		values.put("ACTIVE", state.value());
		Uri uri = VVMApplication.getContext().getContentResolver()
				.insert(VVMProvider.Greetings.CONTENT_URI, values);
		// The provider's returned URI ends with the new row id; a null URI means the insert failed
		// and yields null.
		Greeting greeting = (uri == null) ? null : new Greeting(
				Long.parseLong(uri.getLastPathSegment()));
		return greeting;
	}

	public boolean updateInStorage() {
		// Returns false without touching storage when the object is deleted or no setter changed a
		// value.
		boolean result = (!mDeleted && (mUpdateValues.size() > 0));
		if (result) {
			Log.i(TAG, "About to update VVMProvider Greetings table"
					+ "\n- record #" + mKey + "\n- updated values {\n"
					+ mUpdateValues.toString() + "\n}");
			int updateResult = VVMApplication
					.getContext()
					.getContentResolver()
					.update(VVMProvider.Greetings.CONTENT_URI, mUpdateValues,
							"_id = " + mKey, null);
			// Success needs exactly one affected row; on any other count the queued values stay
			// for a later call.
			result = (1 == updateResult);
			if (result) {
				mUpdateValues.clear();
			}
		}
		return result;
	}

	public boolean deleteInStorage() {
		boolean result = !mDeleted;
		if (result) {
			int deleteResult = VVMApplication
					.getContext()
					.getContentResolver()
					.delete(VVMProvider.Greetings.CONTENT_URI,
							"_id = " + mKey, null);
			// Exactly one deleted row counts as success; only then is the audio file removed and
			// the object marked deleted.
			result = (1 == deleteResult);
			if (result) {
				// Delete the related audio file, if this object knows it
				if (mFile != null) {
					// mFile is null for objects made by createInStorage or getFakeDefault, so no
					// file is deleted for them.
					VVMProvider.deleteStorageFile(mFile.getPath());
				}
				mDeleted = true;
			}
		}
		return result;
	}

	public long getKey() {
		return mKey;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		// The comparison is by reference, so an equal but distinct string still queues a write.
		if (value != mName) {
			mName = value;
			mUpdateValues.put("NAME", mName);
		}
	}

	public long getServerId() {
		return mServerId;
	}

	public void setServerId(long value) {
		if (value != mServerId) {
			mServerId = value;
			mUpdateValues.put("SERVER_ID", Long.valueOf(mServerId));
		}
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type value) {
		if (value != mType) {
			mType = value;
			mUpdateValues.put("TYPE", mType.value());
		}
	}

	public Uri getFile() {
		return mFile;
	}

	public void setFile(Uri value) {
		if (value != mFile) {
			mFile = value;
			mUpdateValues.put("FILE", mFile.toString());
		}
	}

	public State getState() {
		return mState;
	}

	public void setState(State value) {
		if (value != mState) {
			mState = value;
			mUpdateValues.put("ACTIVE", mState.value());
		}
	}

	// Uri and ContentValues are not serializable: the file goes as its string, queued values
	// stay behind
	private void writeObject(ObjectOutputStream out) throws IOException {
		// readObject must read this extra string in the same position, right after the default
		// fields.
		out.defaultWriteObject();
		out.writeObject(mFile == null ? null : mFile.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		String file = (String) in.readObject();
		mFile = (file == null) ? null : Uri.parse(file);
		// Queued values are not serialized, so a deserialized copy starts with no pending changes.
		mUpdateValues = new ContentValues();
	}

}
