/*
 * Drives the NUT wizard page by page. NUT hosts each page as a local activity keyed by its view
 * id. page finds which of them owns the view shown in the wizard content, and press clicks a
 * wizard button and lets posted work run. The tests cover a full run against a stub platform,
 * which pages show after an update or on a repeat opening, declining the licence, and the error
 * dialog raised when the platform does not answer.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.VoicemailPlatform;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** The first-use wizard (NUT). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WizardTest {

	private final Context app = VVMApplication.getContext();
	private final Phone phone = new Phone(System.out);

	private NUT nut() {
		return (NUT) phone.top();
	}

	/**
	 * The pages in wizard order; android.R.id.empty marks the licence page, which has no id of its
	 * own.
	 */
	private static final int[] PAGES = { R.id.nut_welcome_screen, android.R.id.empty, R.id.nut_basics1_screen,
			R.id.nut_basics2_screen, R.id.nut_pincode_setup_screen, R.id.nut_greeting_setup_screen, R.id.nut_complete_screen };

	private android.app.Activity hosted(int id) {
		return nut().getLocalActivityManager().getActivity(String.valueOf(id));
	}

	/** The page shown in the wizard: its id, or "" for the page without one. */
	private String page() {
		// The first child of the content frame is the decor view of the page being shown.
		View shown = ((android.view.ViewGroup) nut().findViewById(R.id.wizard_content)).getChildAt(0);
		for (int id : PAGES) {
			// Pages not yet started have no hosted activity and are skipped.
			if (hosted(id) != null && hosted(id).getWindow().getDecorView() == shown) {
				return id == android.R.id.empty ? "" : app.getResources().getResourceEntryName(id);
			}
		}
		// null when the shown view belongs to none of the listed pages.
		return null;
	}

	private void press(int button) {
		nut().findViewById(button).performClick();
		// 100 ms lets the click's posted work, such as switching the page, run.
		phone.run(100);
	}

	@Test
	public void wizardRunsItsPagesSetsThePinAndClosesNut() throws Exception {
		try (VoicemailPlatform platform = PinSetupTest.subscriber(phone, "NEW")) {
			Application.updateNutStatus(); // the activation screen was shown on an earlier start
			phone.launch();
			// 1100 ms of start-up, after which NUT must be on top with its welcome page.
			phone.run(1100);
			assertEquals("nut_welcome_screen", page());
			// Skip is hidden on the welcome page but pressed later on basics1.
			assertEquals(View.INVISIBLE, nut().findViewById(R.id.wizard_skip).getVisibility());
			StartApp.save(nut(), "target/nut_welcome.png");
			android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) hosted(R.id.nut_welcome_screen)
					.findViewById(android.R.id.content)).getChildAt(0);
			// The welcome page loads an asset, whose path is the loaded URL without the asset
			// prefix.
			String asset = shadowOf(web).getLastLoadedUrl().replace("file:///android_asset/", "");
			assertTrue(new String(app.getAssets().open(asset).readAllBytes()).contains("Welcome"));
			press(R.id.wizard_validate);
			assertEquals("", page()); // the licence page
			assertEquals(app.getString(R.string.nut_license_cancel_btn), ((Button) nut().findViewById(R.id.wizard_cancel)).getText());
			press(R.id.wizard_validate);
			assertEquals("nut_basics1_screen", page());
			// Skip from basics1 jumps past basics2 straight to the PIN page.
			press(R.id.wizard_skip);
			assertEquals("nut_pincode_setup_screen", page());
			assertEquals(View.VISIBLE, nut().findViewById(R.id.wizard_header).getVisibility());
			android.app.Activity pin = hosted(R.id.nut_pincode_setup_screen);
			((TextView) pin.findViewById(R.id.pincode_current_pin)).setText("1234");
			((TextView) pin.findViewById(R.id.pincode_new_pin)).setText("4826");
			((TextView) pin.findViewById(R.id.pincode_repeat_pin)).setText("4826");
			StartApp.save(nut(), "target/nut_pincode.png");
			press(R.id.wizard_validate);
			// The PIN change goes through the platform, so the move to the greeting page is
			// awaited for up to 10 s.
			assertTrue(phone.waitFor(() -> "nut_greeting_setup_screen".equals(page()), 10000));
			assertEquals("4826", platform.pin());
			assertEquals(app.getString(R.string.pincode_set_toast), ShadowToast.getTextOfLatestToast().toString());
			assertEquals(app.getString(R.string.greetingsetup_title), ((TextView) nut().findViewById(R.id.title_text)).getText().toString());
			android.app.Activity greeting = hosted(R.id.nut_greeting_setup_screen);
			android.widget.ListView types = greeting.findViewById(R.id.greeting_chooser_nut);
			types.performItemClick(types.getChildAt(1), 1, 1); // a personal greeting
			greeting.findViewById(R.id.greeting_record_btn).performClick();
			phone.run(4500); // the countdown, then two seconds of recording
			// The second press stops the recording.
			greeting.findViewById(R.id.greeting_record_btn).performClick();
			press(R.id.wizard_validate);
			assertEquals("nut_complete_screen", page());
			// Validating the greeting page must have made the recorded greeting the active one.
			Greeting saved = GreetingManager.getInstance().getActiveGreeting();
			assertEquals(Greeting.Type.CUSTOM_GREETING, saved.getType());
			press(R.id.wizard_validate);
			assertTrue(phone.waitFor(() -> platform.status() == 'R', 10000)); // NUT closed on the platform
			assertEquals(Navigation.class, phone.top().getClass());
		}
	}

	@Test
	public void pageCountersFollowTheStatusAndInstall() throws Exception {
		VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "READY");
		// A stored version code of 0 makes this start count as an update.
		Application.getSharedPreferences().edit().putInt("app_version", 0).commit(); // updated from 0
		phone.open(new Intent(app, NUT.class));
		assertEquals("nut_welcome_screen", page()); // show_on_update="1"
		press(R.id.wizard_validate);
		assertEquals("nut_complete_screen", page()); // the rest show on new or first install only
		nut().finish();
		phone.run(100);
		phone.open(new Intent(app, NUT.class));
		assertEquals("nut_complete_screen", page()); // the welcome page was shown its once
	}

	@Test
	public void decliningTheLicenceClosesTheWizard() {
		VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "READY");
		phone.open(new Intent(app, NUT.class));
		// The welcome page is passed to reach the licence page.
		press(R.id.wizard_validate);
		assertEquals("", page()); // the licence page, shown on a first install
		press(R.id.wizard_cancel);
		// Cancel on the licence page finishes NUT, leaving nothing on top.
		assertEquals(null, phone.top());
	}

	@Test
	public void serviceErrorsOpenTheErrorDialog() throws Exception {
		VoicemailPlatform platform = PinSetupTest.subscriber(phone, "NEW");
		platform.close(); // the platform does not answer
		// NUT is given 500 ms to start before the sync is triggered.
		phone.open(new Intent(app, NUT.class));
		phone.run(500);
		VVMApplication.getIService().triggerSynchronization(null);
		assertTrue(phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message is the network error format filled with the in-sync text; only its start is
		// compared, so any trailing detail may vary.
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
				.startsWith(app.getString(R.string.service_error_network, app.getString(R.string.service_error_in_sync))));
		StartChecksTest.shot(dialog.getWindow().getDecorView(), "target/service_error.png");
	}
}
