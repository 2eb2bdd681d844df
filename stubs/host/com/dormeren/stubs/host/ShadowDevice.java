/*
 * Host stand-in (Robolectric): the phone the app runs on. Before the application starts it
 * mounts external storage with free space, sets a screen brightness, and lets the media player read the length of the
 * AMR files the app plays (AMR-NB: 20 ms a frame).
 */
package com.dormeren.stubs.host;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(Application.class)
public class ShadowDevice extends ShadowApplication {

	/** Bytes of an AMR-NB frame by mode, its header byte included. */
	private static final int[] AMR_FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	/** Blocks of ShadowStatFs.BLOCK_SIZE (4 KB): 8 GB of storage, 4 GB free. */
	public static final int STORAGE_BLOCKS = 2 * 1024 * 1024;
	public static final int STORAGE_FREE_BLOCKS = 1024 * 1024;

	@Implementation
	protected void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		ShadowStatFs.registerStats(storage, STORAGE_BLOCKS, STORAGE_FREE_BLOCKS, STORAGE_FREE_BLOCKS);
		ShadowMediaPlayer.setMediaInfoProvider(ShadowDevice::mediaInfo);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		return new ShadowMediaPlayer.MediaInfo(amrDurationMs(new File(String.valueOf(path))), 0);
	}

	/** Length in ms of an AMR file: 20 ms for each frame after the "#!AMR\n" header. */
	public static int amrDurationMs(File file) {
		int frames = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			long left = file.length() - in.skip(6);
			while (left > 0) {
				int size = AMR_FRAME_SIZES[(in.readUnsignedByte() >> 3) & 0x0F];
				in.skipBytes(size - 1);
				left -= size;
				frames++;
			}
		} catch (IOException e) {
			return frames * 20;
		}
		return frames * 20;
	}
}
