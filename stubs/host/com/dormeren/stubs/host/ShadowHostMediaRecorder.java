/*
 * Host stand-in (Robolectric): the phone's recorder. Robolectric's MediaRecorder writes nothing;
 * this one writes, when recording stops, an AMR-NB file of silence as long as the recording
 * lasted (at least one second, at most the maximum duration the app set).
 */
package com.dormeren.stubs.host;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowHostMediaRecorder extends ShadowMediaRecorder {

	private long mStartedAt;

	@Implementation
	@Override
	protected void start() {
		super.start();
		mStartedAt = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		// A recording shorter than a second is padded here to 50 frames of 20 ms, whereas a real
		// recorder keeps its true length.
		long length = Math.max(1000, SystemClock.uptimeMillis() - mStartedAt);
		if (getMaxDuration() > 0) {
			length = Math.min(length, getMaxDuration());
		}
		try (OutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
			byte[] frame = new byte[13];
			frame[0] = 0x04; // mode 0 (4.75 kbit/s), quality bit set
			for (long t = 0; t < length; t += 20) {
				out.write(frame);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
