package com.dormeren.vvmclient.android.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * The application's own content provider: messages, greetings and media library rows kept in a
 * SQLite database, the audio files kept on external storage.
 */
public class VVMProvider extends ContentProvider {

	private static final String TAG = Application.getApplicationTag() + "-VVMProvider";

	public static final String AUTHORITY = "com.dormeren.provider.vvmclient";

	/**
	 * Read once when the class loads, so this path and every folder built on it keep that value.
	 */
	public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	public static final Uri RESET_URI = Uri.parse("content://" + AUTHORITY + "/reset");

	public static final class Messages {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");
	}

	public static final class Greetings {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/greetings");
		/**
		 * Fixed at class load from EXTERNAL_STORAGE_PATH as the external path followed by
		 * /vvmclient/greetings.
		 */
		public static final String STORAGE_FOLDER = getStoragePath() + "/greetings";
	}

	private static final String DATABASE_NAME = "vvmclient.db";
	private static final int DATABASE_VERSION = 1;
	private static final String[] TABLES = { "messages", "greetings", "medialib" };
	/**
	 * Equal to TABLES.length, so table() rejects the reset URI as a table.
	 */
	private static final int RESET = 3;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			// Codes 0 to 2 are indexes into TABLES. The plain form and the /# form of a table
			// share a code, so table() names the same table for both.
			sUriMatcher.addURI(AUTHORITY, TABLES[i], i);
			sUriMatcher.addURI(AUTHORITY, TABLES[i] + "/#", i);
		}
		sUriMatcher.addURI(AUTHORITY, "reset", RESET);
	}

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, MESSAGE_ID TEXT,"
					+ " MESSAGE_UID INTEGER, SENDER TEXT, DEPOSIT_DATE INTEGER, DURATION INTEGER, FILE TEXT,"
					+ " SUBJECT TEXT, CONTACT_ID INTEGER, NEW_LIFETIME INTEGER, LIFETIME INTEGER DEFAULT 0,"
					+ " STATUS INTEGER DEFAULT 1, TAG TEXT, TYPE TEXT, SYNC INTEGER DEFAULT 0, VTCTEXT TEXT,"
					+ " VTCREQUESTING INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE greetings (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, FILE TEXT,"
					+ " TYPE INTEGER DEFAULT 0, SERVER_ID INTEGER DEFAULT 0, ACTIVE INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE medialib (_id INTEGER PRIMARY KEY AUTOINCREMENT, AUDIO_DATA TEXT,"
					+ " RECORDED_TIME TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every table and creates them again, so stored rows do not survive a
			// change of DATABASE_VERSION.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		int match = sUriMatcher.match(uri);
		// UriMatcher.NO_MATCH is -1 and RESET is 3, both outside TABLES.
		if (match < 0 || match >= TABLES.length) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sUriMatcher.match(uri) == RESET) {
			// The storage went away: drop the open database, it is opened again on next use.
			mOpenHelper.close();
			return null;
		}
		Cursor cursor = mOpenHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
		// The cursor watches the queried URI, so notifyChange from insert, update or delete on
		// that URI makes its observers requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String table = table(uri);
		return "medialib".equals(table) ? MediaLib.CONTENT_TYPE : "vnd.android.cursor.dir/vnd.dormeren.vvmclient." + table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String table = table(uri);
		// Defaults go into a copy, so the caller's values stay as they were.
		ContentValues values = new ContentValues(initialValues);
		if ("messages".equals(table)) {
			long now = System.currentTimeMillis();
			if (!values.containsKey("DEPOSIT_DATE")) {
				values.put("DEPOSIT_DATE", now);
			}
			if (!values.containsKey("NEW_LIFETIME")) {
				// unread_message_lifetime counts days: 7 gives now + 7 × 86,400,000 = now +
				// 604,800,000 ms. A value parseLong can't read throws NumberFormatException out of
				// insert.
				values.put("NEW_LIFETIME", now + DateUtils.DAY_IN_MILLIS * Long.parseLong(
						VVMApplication.getServiceConfiguration().getParameter("unread_message_lifetime")));
			}
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and the caller then gets a null Uri.
		if (rowId < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(uri, rowId);
		// Notifies the URI that was inserted into rather than the new row's URI, so cursors on the
		// table hear of the row.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		// Nothing is notified when no row matched.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * Folder of the application's files on external storage.
	 */
	public static String getStoragePath() {
		return EXTERNAL_STORAGE_PATH + "/vvmclient";
	}

	/**
	 * Writes a message part under the messages folder. Returns its absolute path, or "" when the
	 * storage can't take it.
	 */
	public static String storeMessageFile(String messageId, String fileName, InputStream in) {
		// The id becomes a single folder name: every character other than a letter, digit, dot,
		// underscore or dash turns into _, so <a@b> gives _a_b_. A null id gives the folder null.
		File folder = new File(getStoragePath() + "/messages/" + String.valueOf(messageId).replaceAll("[^A-Za-z0-9._-]", "_"));
		// Only the last part of fileName is kept, so x/y.amr gives y.amr and the file lands
		// directly in folder.
		File file = new File(folder, new File(String.valueOf(fileName)).getName());
		// The result of mkdirs isn't checked. If the folder can't be made, opening the stream
		// throws and "" is returned.
		folder.mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// Copies until read returns -1 (or 0). The stream in is left open for the caller,
				// while out is always closed.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot store " + file, e);
			return "";
		}
		return file.getAbsolutePath();
	}

	public static boolean deleteStorageFile(String path) {
		// False for a null path and for any path File.delete can't remove.
		return path != null && new File(path).delete();
	}

	public static boolean hasMessages() {
		Cursor cursor = VVMApplication.getContext().getContentResolver()
				.query(Messages.CONTENT_URI, new String[] { "_id" }, null, null, null);
		// A null cursor counts as no messages.
		boolean hasMessages = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return hasMessages;
	}
}
