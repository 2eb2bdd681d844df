/*
 * Plays an audio file from the device: open turns the Uri's path into a File and gives its
 * absolute path to a MediaPlayer, and getDuration runs open on a throwaway player to read the
 * length.
 */
package com.dormeren.vvmclient.android.media;

import java.io.File;

import android.media.MediaPlayer;
import android.net.Uri;

/**
 * An audio file on the device, given by a file:// Uri or a plain path.
 */
public class MediaFile implements MediaSource {

	private final Uri mPath;
	/**
	 * Stays -1, the MediaSource value for no stored item, until setId is called.
	 */
	private long mId = -1;

	public MediaFile(Uri path) {
		mPath = path;
	}

	public Uri getPath() {
		return mPath;
	}

	public void setId(long id) {
		mId = id;
	}

	@Override
	public long getId() {
		return mId;
	}

	private File getFile() {
		return (null == mPath || null == mPath.getPath()) ? null : new File(mPath.getPath());
	}

	@Override
	public boolean open(MediaPlayer player) {
		File file = getFile();
		// A missing file returns false before the player is touched.
		if (null == file || !file.exists()) {
			return false;
		}
		try {
			player.setDataSource(file.getAbsolutePath());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Length of the media in ms, 0 when it can't be read.
	 */
	public long getDuration() {
		MediaPlayer player = new MediaPlayer();
		try {
			if (!open(player)) {
				return 0;
			}
			player.prepare();
			return player.getDuration();
		} catch (Exception e) {
			return 0;
		} finally {
			// Runs on every path, including the early return of 0, so the temporary player is
			// always released.
			player.release();
		}
	}
}
