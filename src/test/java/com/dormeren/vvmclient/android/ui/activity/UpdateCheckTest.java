/*
 * Checks the update offer that Navigation makes from a stub update server's reply. open remembers
 * the latest dialog, opens Navigation and waits for a new one, so each call judges only what this
 * opening showed. shown tells whether a dialog button is visible. The test walks through a minor
 * offer, a refusal that is remembered, a major offer, and a reply that offers nothing.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.dormeren.stubs.UpdateServer;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Job 8: Navigation asks the update server and offers a minor or a major update (app 1.0, code 1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UpdateCheckTest {

	/** Opens Navigation and waits for the update dialog it may show. */
	static AlertDialog open(Phone phone, long wait) {
		// Dialogs are compared by identity, so a dialog left from an earlier opening is not taken
		// for a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		phone.open(Mailbox.navigation());
		phone.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), wait);
		// The wait's result is not asserted: on a timeout the latest dialog is unchanged and null
		// is returned, which callers expect when no update is offered.
		return ShadowDialog.getLatestDialog() == before ? null : (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static boolean shown(AlertDialog dialog, int button) {
		return dialog.getButton(button).getVisibility() == View.VISIBLE;
	}

	@Test
	public void minorAndMajorUpdatesAreOffered() throws Exception {
		try (UpdateServer server = new UpdateServer(2, 1, 1, "Version 1.1 is out.")) {
			Phone phone = new Phone(System.out);
			AlertDialog minor = open(phone, 8000);
			assertEquals("Version 1.1 is out.", shadowOf(minor).getMessage().toString());
			assertEquals("Update", minor.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Later", minor.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			assertEquals("Never", minor.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			// The package is already in external storage when the offer shows.
			assertTrue(new File(VVMProvider.EXTERNAL_STORAGE_PATH + "/update.apk").exists());
			MessageActionsTest.save(minor, "target/update_minor.png");

			// "never" is remembered: the next start asks no more about minor updates
			minor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(VVMApplication.getConfiguration().isAskForMinorUpdates());
			// Navigation is closed and reopened, so the next check sees a fresh start.
			phone.top().finish();
			phone.run(100);
			assertEquals(null, open(phone, 3000));

			// a major update can only be taken or the app left
			server.publish(3, 2, 0, "Version 2.0 is required.");
			phone.top().finish();
			phone.run(100);
			AlertDialog major = open(phone, 8000);
			assertEquals("Version 2.0 is required.", shadowOf(major).getMessage().toString());
			assertFalse(shown(major, DialogInterface.BUTTON_NEUTRAL));
			assertEquals("Exit", major.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			// The major offer cannot be dismissed, nor put off, as the hidden neutral button
			// shows.
			assertFalse(shadowOf(major).isCancelable());
			major.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// peek leaves the intent in the record; it must name the downloaded package with the
			// package-archive type, and Navigation must be finishing.
			Intent install = shadowOf(phone.app()).peekNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(install.getDataString().endsWith("/update.apk"));
			assertTrue(phone.top().isFinishing());

			// the current version: no dialog
			server.publish(1, 1, 0, "-");
			// No finish is needed here: pressing update already finished Navigation.
			phone.run(100);
			assertEquals(null, open(phone, 3000));
		}
	}
}
