/*
 * Checks the start-up screen, BootStrap, for each stored provisioning status and device condition:
 * which dialog it shows, and what the pressed button starts. start stores a status, marks a
 * returning user, runs BootStrap through its lifecycle and advances the main looper past the
 * status poll. press builds on start to check one dialog's message and one button. Network,
 * storage and SIM conditions are set through Robolectric shadows and undone before the next case,
 * so each start meets one cause at a time. shot renders views to PNG files for the other tests
 * too.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.stubs.LicenceServer;
import com.dormeren.stubs.host.Phone;
import com.dormeren.stubs.host.ShadowDevice;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** Start-up: the check and status dialogs with their buttons, and the licence ping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartChecksTest {

	private final Context app = VVMApplication.getContext();

	/** A returning user's start with the given stored status; the poll may run out its 30 s. */
	private BootStrap start(String status) {
		// The status must be stored before BootStrap is built below.
		VVMApplication.getServiceConfiguration().setParameter(SubscribingStatus.PROVISIONING_STATUS, status);
		Application.synchronizeStoredVersionCode();
		// setup runs the activity through create, start and resume.
		BootStrap boot = Robolectric.buildActivity(BootStrap.class).setup().get();
		// Advancing the main looper by 31 s runs every posted task due within that time, so a 30 s
		// poll has ended before the dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		return boot;
	}

	/** Starts, checks the dialog's message, presses a button and returns what was started. */
	private Intent press(String status, int msg, int button) {
		BootStrap boot = start(status);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Idling after the click runs posted work, such as finishing BootStrap and starting the
		// next screen.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(boot.isFinishing());
		// Returns null when the button starts nothing, which the callers assert for the exit
		// buttons.
		return shadowOf(boot).getNextStartedActivity();
	}

	/**
	 * A null info means no active network.
	 */
	private static void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) VVMApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	@Test
	public void eachStatusAndCheckShowsItsDialog() throws Exception {
		int exit = DialogInterface.BUTTON_NEGATIVE, go = DialogInterface.BUTTON_POSITIVE;
		assertEquals(null, press("BLOCKED", R.string.bootstrap_blocked_error_dialog_msg, exit));
		// The neutral button of the PROVISIONED dialog opens the dialler on tel:123.
		Intent dial = press("PROVISIONED", R.string.bootstrap_provisioned_error_dialog_msg, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());
		assertEquals(null, press("UNKNOWN", R.string.bootstrap_unknown_no_msg_error_dialog_msg, exit));
		assertEquals(null, press("LOCALLY_UNKNOWN_AGAIN", R.string.bootstrap_timeout_sim_change_error_dialog_msg, exit));
		// Still unknown after the activation screen (started first): the poll times out.
		assertEquals(NUTSmsActivity.class.getName(), press("LOCALLY_UNKNOWN_INITIAL",
				R.string.bootstrap_timeout_error_dialog_msg, exit).getComponent().getClassName());

		// One stored message switches the UNKNOWN start to the dialog for a user with messages,
		// whose positive button goes on offline.
		ContentValues msg = new ContentValues();
		msg.put("SENDER", "0639123456");
		app.getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, msg);
		Intent offline = press("UNKNOWN", R.string.bootstrap_unknown_has_msg_error_dialog_msg, go);
		assertEquals(Navigation.class.getName(), offline.getComponent().getClassName());
		assertTrue(VVMApplication.offlineMode());

		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo().setRoaming(true);
		assertEquals(null, press("READY", R.string.bootstrap_roaming_error_dialog_text, exit));
		network(null);
		Intent noNet = press("READY", R.string.bootstrap_no_network_error_dialog_text, go);
		assertEquals(Navigation.class.getName(), noNet.getComponent().getClassName());
		// The mobile connection is restored so that the network check does not stop the storage
		// and SIM cases below.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));

		java.io.File sd = Environment.getExternalStorageDirectory();
		// Zero free and available blocks gives the full-storage dialog; 256 of each, below, gives
		// the almost-full one, whose positive button goes on to Navigation.
		ShadowStatFs.registerStats(sd, ShadowDevice.STORAGE_BLOCKS, 0, 0);
		assertEquals(null, press("READY", R.string.greeting_error_storage_full, exit));
		ShadowStatFs.registerStats(sd, ShadowDevice.STORAGE_BLOCKS, 256, 256);
		assertEquals(Navigation.class.getName(), press("READY", R.string.greeting_error_storage_almost_full, go).getComponent().getClassName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(null, press("READY", R.string.bootstrap_storage_absent_error_dialog_text, exit));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage with the device's usual free blocks is restored before the SIM case.
		ShadowStatFs.registerStats(sd, ShadowDevice.STORAGE_BLOCKS, ShadowDevice.STORAGE_FREE_BLOCKS, ShadowDevice.STORAGE_FREE_BLOCKS);

		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(null, press("READY", R.string.bootstrap_timeout_no_sim_error_dialog_msg, exit));
		shot(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "target/bootstrap_nosim.png");
	}

	/** Draws a window's view to a PNG, laying it out within the 360x640 screen if it was not yet. */
	static void shot(android.view.View v, String path) throws Exception {
		// A zero width means no layout yet. Measuring at most 360x640 and laying out at the
		// measured size gives the bitmap its dimensions, since createBitmap rejects a zero width
		// or height.
		if (v.getWidth() == 0) {
			v.measure(android.view.View.MeasureSpec.makeMeasureSpec(360, android.view.View.MeasureSpec.AT_MOST),
					android.view.View.MeasureSpec.makeMeasureSpec(640, android.view.View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
			// The quality 100 is ignored for PNG, which is lossless.
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void newGoesToWizardAndReadyToNavigation() {
		BootStrap boot = start("NEW");
		// NEW sends the user into the NUT wizard.
		assertEquals(NUT.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
		boot = start("READY");
		assertEquals(Navigation.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
		assertTrue(boot.isFinishing());
	}

	@Test
	public void licencePingIsRefusedAndTheAppGoesOn() throws Exception {
		// Serves the licence count URL from the app's resources, so the ping at launch reaches
		// this stub.
		try (LicenceServer licence = new LicenceServer(app.getString(R.string.license_count_server_url))) {
			Phone phone = new Phone(System.out);
			phone.launch();
			// Waits until the ping has arrived, then gives start-up 500 ms more; the app must have
			// gone on to NUTSmsActivity and must still need registration.
			assertTrue(phone.waitFor(() -> !licence.asked().isEmpty(), 5000));
			phone.run(500);
			assertEquals(NUTSmsActivity.class, phone.top().getClass());
			assertTrue(VVMApplication.getConfiguration().isNeedRegistration());
		}
	}
}
