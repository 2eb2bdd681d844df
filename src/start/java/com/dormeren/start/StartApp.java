/*
 * Robolectric run that boots the app through the Phone stub host, lets it run, then draws the top
 * activity's window into a PNG. The qualifiers fix a 360 by 640 dp screen at mdpi, where one dp is
 * one pixel, so the image is 360 by 640 pixels. Native graphics mode lets the Canvas calls make
 * real pixels.
 */
package com.dormeren.start;

import java.io.FileOutputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.dormeren.stubs.host.Phone;

/**
 * Starts the app on the Robolectric phone as a user does: the application, then the launcher
 * activity. It runs ten seconds of phone time, prints each activity, dialog and toast that
 * appears, and saves the screen to target/start.png.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone(System.out);
		phone.launch();
		phone.run(10000);
		save(phone.top(), "target/start.png");
	}

	public static void save(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A decor view that hasn't been laid out has a width or height of 0, and createBitmap then
		// throws IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[screen] " + activity.getClass().getSimpleName() + " saved to " + path);
	}
}
