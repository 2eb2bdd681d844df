/*
 * Builds message rows the way sync stores them and inserts them through the content resolver, so
 * tests can set up a mailbox with a sender, an age, a read state and a tag. Voice messages with a
 * length also get a stored audio file. Every insert returns the new row's id, which tests use to
 * update or read that row later; column reads one value back.
 */
package com.dormeren.vvmclient.android.ui;

import java.io.ByteArrayInputStream;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.Navigation;

/** Puts messages into the app's provider as the service's sync writes them, audio file included. */
public final class Mailbox {

	public static final String VOICE = "Voice-message";
	public static final String MISSED = "X-empty-call-capture-message";
	private static final long DAY = 86400000L;
	/**
	 * Source of MESSAGE_UID and MESSAGE_ID. It is incremented before use, so the first message
	 * gets 101, and being static it keeps growing across all deposits while the class stays
	 * loaded.
	 */
	private static int sUid = 100;

	/** A voice message of the given length, deposited minutesAgo ago. */
	public static long voice(String sender, int minutesAgo, boolean unread, String tag, int seconds) {
		return deposit(VOICE, sender, minutesAgo, unread, tag, seconds);
	}

	public static long missedCall(String sender, int minutesAgo) {
		// A missed call is always unread and untagged, and has no length, so no file is stored for
		// it.
		return deposit(MISSED, sender, minutesAgo, true, null, 0);
	}

	static long deposit(String type, String sender, int minutesAgo, boolean unread, String tag, int seconds) {
		// Dates are counted back from now, and minutes are widened to long before multiplying; for
		// example, 5 minutes ago is now minus 300000 ms.
		long date = System.currentTimeMillis() - minutesAgo * 60000L;
		int uid = ++sUid;
		ContentValues values = new ContentValues();
		values.put("MESSAGE_UID", uid);
		values.put("MESSAGE_ID", uid);
		values.put("SENDER", sender);
		values.put("DEPOSIT_DATE", date);
		values.put("SUBJECT", "voice message");
		values.put("STATUS", unread ? Message.Status.UNREAD.value() : Message.Status.READ.value());
		values.put("TYPE", type);
		values.put("DURATION", seconds);
		values.put("TAG", tag);
		values.put("SYNC", Message.SyncState.CLEAN.value());
		// Only a positive length gets an audio file, which is why a voice message of 0 seconds has
		// no FILE value.
		if (seconds > 0) {
			values.put("FILE", VVMProvider.storeMessageFile(String.valueOf(uid), "message.amr",
					new ByteArrayInputStream(amr(seconds))));
		}
		values.put("NEW_LIFETIME", date + 30 * DAY);
		// Unread messages get a LIFETIME of 0 and read ones expire 15 days from now, while
		// NEW_LIFETIME runs 30 days from the deposit date.
		values.put("LIFETIME", unread ? 0 : System.currentTimeMillis() + 15 * DAY);
		Uri row = VVMApplication.getContext().getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values);
		return ContentUris.parseId(row);
	}

	/** AMR-NB at 12.2 kbit/s: a header, then 50 frames of 32 bytes a second. */
	public static byte[] amr(int seconds) {
		// For 3 seconds this is 6 header bytes plus 3 × 50 × 32 = 4800 frame bytes, 4806 in all.
		byte[] data = new byte[6 + seconds * 50 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
		// Each 32-byte frame from offset 6 starts with the same header byte and is otherwise left
		// zero.
		for (int i = 6; i < data.length; i += 32) {
			data[i] = 0x3C;
		}
		return data;
	}

	/** A column of one message row. */
	public static String column(long id, String column) {
		android.database.Cursor c = VVMApplication.getContext().getContentResolver().query(
				VVMProvider.Messages.CONTENT_URI, new String[] { column }, "_id = ?",
				new String[] { String.valueOf(id) }, null);
		// Reads the first row only, so the id is expected to match a stored row.
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	public static Intent navigation() {
		return new Intent(VVMApplication.getContext(), Navigation.class);
	}

}
