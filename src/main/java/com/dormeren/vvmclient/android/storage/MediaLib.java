/*
 * Represents rows of the provider's media library table, each pairing an audio file URI with a
 * recorded-time label, and holds the static operations on that table. createInStorage reuses the
 * id of a row for the same file or inserts a new row. The new row's label is built from a prefix
 * plus the file's modification time and made unique with a " (n)" suffix, and the insert is
 * refused when the library is full. Deletions remove the row first and then the audio file.
 */
package com.dormeren.vvmclient.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public final class MediaLib {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dormeren.vvmclient.medialibrary";
	public static final String COLUMN_ID = "_id";
	public static final String AUDIO_DATA = "AUDIO_DATA";
	public static final String RECORDED_TIME = "RECORDED_TIME";
	public static final String DEFAULT_SORT_ORDER = "RECORDED_TIME";

	public static final String[] MEDIALIB_QUERY_FIELDS = { COLUMN_ID,
			AUDIO_DATA, RECORDED_TIME };
	private static final int INVALID_COLUMN = -1;
	public final static String STORAGE_FOLDER = VVMProvider.getStoragePath()
			+ "/medialibrary";
	public final static Uri CONTENT_URI = Uri
			.parse("content://com.dormeren.provider.vvmclient/medialib");

	private final long mKey;
	private String mAudioData;
	private String mRecordTime;

	private MediaLib(long key) {
		mAudioData = "";
		mRecordTime = "";
		mKey = key;
	}

	/**
	 * Returns the id of an existing row with the same AUDIO_DATA, -2 when the library is full, 0
	 * when the insert yields no URI, and otherwise the new row id.
	 */
	public static long createInStorage(Uri file) {
		long result = 0;
		Cursor cursor = Application
				.getContext()
				.getContentResolver()
				.query(MediaLib.CONTENT_URI, MediaLib.MEDIALIB_QUERY_FIELDS,
						MediaLib.AUDIO_DATA + "=?",
						new String[] { file.toString() }, null);
		if (cursor != null) {
			try {
				// Returns on the first matching row; the finally block still closes the cursor.
				while (cursor.moveToNext()) {
					int columnIndex = cursor
							.getColumnIndex(MediaLib.COLUMN_ID);
					long mediaId = cursor.getLong(columnIndex);
					return mediaId;

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		ContentValues values = new ContentValues();
		values.put(AUDIO_DATA, file.toString());

		// isMediaDbFull also shows a toast when it reports the library full.
		if (isMediaDbFull()) {
			result = -2l;
		} else {
			String recordTime = VVMApplication.getContext().getResources()
					.getString(R.string.medialib_record_time_prefix_text)
					+ GreetingManager.getInstance().getFileLastModifiedTime(
							file.getPath());
			// Ends as one more than the highest duplicate index among labels that contain this
			// record time, or 0 when none do.
			int max = 0;
			cursor = Application
					.getContext()
					.getContentResolver()
					.query(MediaLib.CONTENT_URI,
							MediaLib.MEDIALIB_QUERY_FIELDS, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				while (true) {
					String label = fromCursor(cursor).getRecordTime();
					if (!TextUtils.isEmpty(label)
							&& label.contains(recordTime)) {
						// Take the duplicate index from the " (n)" suffix
						String suffix = label.substring(label.indexOf(recordTime)
								+ recordTime.length());
						// For a label ending in " (2)" this reads 2, so max becomes 3. The label
						// without a suffix counts as 0.
						int duplicatedIndex = suffix.matches(" \\(\\d+\\)") ? Integer
								.parseInt(suffix.substring(2, suffix.length() - 1)) : 0;
						// With existing labels "T" and "T (1)", the indices 0 and 1 leave max at
						// 2, so the new label is "T (2)".
						if (duplicatedIndex >= max) {
							max = duplicatedIndex + 1;
						}
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			// A suffix is added only when some existing label already contains this record time.
			if (max > 0) {
				recordTime = recordTime + " (" + max + ")";
			}
			values.put(RECORDED_TIME, recordTime);
			Uri uri = VVMApplication.getContext().getContentResolver()
					.insert(CONTENT_URI, values);
			// The inserted row id is the last path segment of the returned URI; a null URI yields
			// 0.
			result = (uri == null) ? 0 : Long.parseLong(uri
					.getLastPathSegment());
		}
		return result;

	}

	/**
	 * Returns false unless exactly one row was deleted; only then is the audio file deleted.
	 * getFile parses mAudioData, so this object must have been read with its AUDIO_DATA column.
	 */
	public boolean deleteInStorage() {
		boolean result = true;
		int deleteResult = VVMApplication.getContext().getContentResolver()
				.delete(MediaLib.CONTENT_URI, COLUMN_ID + " = " + mKey, null);
		if (1 == deleteResult) {
			VVMProvider.deleteStorageFile(getFile().getPath());
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Selects the row by the file's URI string; the file on disk is removed only when exactly one
	 * row matched.
	 */
	public static boolean deleteInStorageByFile(Uri file) {
		boolean result = true;
		int deleteResult = VVMApplication
				.getContext()
				.getContentResolver()
				.delete(MediaLib.CONTENT_URI,
						MediaLib.AUDIO_DATA + "=?",
						new String[] { file.toString() });
		if (1 == deleteResult) {
			VVMProvider.deleteStorageFile(file.getPath());
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns null for a closed cursor or one without _id; missing AUDIO_DATA or RECORDED_TIME
	 * columns leave empty strings.
	 */
	public static MediaLib fromCursor(Cursor mediaCursor) {
		MediaLib result = null;
		if (!mediaCursor.isClosed()) {
			int columnIndex = mediaCursor.getColumnIndex(MediaLib.COLUMN_ID);
			if (INVALID_COLUMN == columnIndex) {
				result = null;
			} else {
				result = new MediaLib(mediaCursor.getLong(columnIndex));

				columnIndex = mediaCursor.getColumnIndex(MediaLib.AUDIO_DATA);
				if (INVALID_COLUMN != columnIndex) {
					result.mAudioData = mediaCursor.getString(columnIndex);
				}

				columnIndex = mediaCursor.getColumnIndex(MediaLib.RECORDED_TIME);
				if (INVALID_COLUMN != columnIndex) {
					result.mRecordTime = mediaCursor.getString(columnIndex);
				}
			}
		}
		return result;
	}

	/**
	 * Loads the row with this id and asks MediaFile for the duration of its file; returns 0 when
	 * the row is absent or any step throws.
	 */
	public static long getDurationByMediaID(long mediaID) {
		long mediaDuration = 0;
		Cursor cursor = Application
				.getContext()
				.getContentResolver()
				.query(MediaLib.CONTENT_URI, MediaLib.MEDIALIB_QUERY_FIELDS,
						MediaLib.COLUMN_ID + " = " + mediaID, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					MediaLib mediaInLib = MediaLib.fromCursor(cursor);
					final MediaFile media = new MediaFile(
							mediaInLib.getFile());
					mediaDuration = media.getDuration();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return mediaDuration;
	}

	public Uri getFile() {
		return Uri.parse(mAudioData);
	}

	public long getKey() {
		return mKey;
	}

	public String getRecordTime() {
		return mRecordTime;
	}

	/**
	 * The library is full when the row count reaches the configured maximum, and a toast is shown
	 * then. An empty table or a null cursor counts as not full.
	 */
	public static boolean isMediaDbFull() {
		boolean result = false;
		Cursor cursor = Application
				.getContext()
				.getContentResolver()
				.query(MediaLib.CONTENT_URI, MediaLib.MEDIALIB_QUERY_FIELDS,
						null, null, null);
		if (cursor != null) {
			try {
				if (cursor != null && cursor.moveToNext()) {
					// moveToNext only checks that the table is not empty; getCount covers all rows
					// of the query.
					if (cursor.getCount() < VVMApplication
							.getContext()
							.getResources()
							.getInteger(R.attr.operator_ctdg_media_num_max)) {
						result = false;
					} else {
						ToastManager
								.getInstance()
								.shortToast(
										Application.getContext(),
										R.string.general_greeting_media_lib_full_err_text);
						result = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;

	}

}
