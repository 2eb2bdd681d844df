/*
 * Checks the PIN setup screen opened from the preferences. Every rule on the current, new and
 * repeated PIN gives its own toast, a valid PIN reaches a VoicemailPlatform stub, and the screen
 * refuses to open before provisioning is done. subscriber delivers the platform's status SMS
 * through SmsNetwork and waits until SubscribingStatus reports that status. click selects a
 * preference the way the list does, and save fills the three fields, presses OK and returns the
 * toast. A new Phone is built for each test instance, because Robolectric makes one instance per
 * test.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.SmsNetwork;
import com.dormeren.stubs.VoicemailPlatform;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** PIN setup opened from the preferences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PinSetupTest {

	private final Context app = VVMApplication.getContext();
	private final Phone phone = new Phone(System.out);

	/** Clicks the preference with the given key as the list does. */
	static void click(PreferenceActivity prefs, int key) {
		// Finds the preference's position through the root adapter by comparing keys, then
		// performs the list's item click at that position with no view. An unknown key fails the
		// test, and the message names the key.
		ListView list = prefs.getListView();
		android.widget.ListAdapter adapter = prefs.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (prefs.getString(key).equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no preference " + prefs.getString(key));
	}

	/** A subscriber whose platform's STATUS SMS (status NEW or READY) has set the app up. */
	static VoicemailPlatform subscriber(Phone phone, String status) throws Exception {
		VoicemailPlatform platform = new VoicemailPlatform("//VVM", "12345", "0639123456", "secret", "1234");
		// The platform's status is set to the first letter of the given text, for example R for
		// READY.
		platform.setStatus(status.charAt(0));
		new SmsNetwork(VVMApplication.getContext(), platform).deliver(platform.statusSms());
		// Waits up to 5 s for the SMS to be handled and the app's local status to equal the given
		// text.
		assertTrue(phone.waitFor(() -> status.equals(String.valueOf(SubscribingStatus.get().getCurrentLocalStatus())), 5000));
		return platform;
	}

	private String save(String current, String pin, String repeat) {
		// The cast assumes the PIN screen is on top. The toString call below throws if the click
		// showed no toast at all.
		PINCodeSetup screen = (PINCodeSetup) phone.top();
		((TextView) screen.findViewById(R.id.pincode_current_pin)).setText(current);
		((TextView) screen.findViewById(R.id.pincode_new_pin)).setText(pin);
		((TextView) screen.findViewById(R.id.pincode_repeat_pin)).setText(repeat);
		screen.findViewById(R.id.pincode_ok_btn).performClick();
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void eachRuleToastsAndAValidPinReachesThePlatform() throws Exception {
		// try-with-resources closes the platform stub even when an assertion fails.
		try (VoicemailPlatform platform = subscriber(phone, "READY")) {
			phone.open(new Intent(app, Preferences.class));
			click((PreferenceActivity) phone.top(), R.string.settings_key_pin_code);
			phone.run(100);
			// The last-modified line is hidden while the PIN has never been changed from the app.
			assertEquals(View.GONE, phone.top().findViewById(R.id.pincode_last_modified_bg).getVisibility());
			StartApp.save(phone.top(), "target/pincode.png");
			// The rules are checked in this order: an empty current or repeat field, three digits
			// being too short, a repeat that differs, a PIN equal to the current 1234, all digits
			// the same (7777), and consecutive digits, where the descending 9876 also counts. Only
			// 4826 passes and shows the updating message.
			assertEquals(app.getString(R.string.pincode_empty_toast), save("", "4826", "4826"));
			assertEquals(app.getString(R.string.pincode_empty_toast), save("1234", "4826", ""));
			assertEquals(app.getString(R.string.pincode_tooshort_toast), save("1234", "482", "482"));
			assertEquals(app.getString(R.string.pincode_mismatch_toast), save("1234", "4826", "4862"));
			assertEquals(app.getString(R.string.pincode_same_with_current_toast), save("1234", "1234", "1234"));
			assertEquals(app.getString(R.string.pincode_same_digits_toast), save("1234", "7777", "7777"));
			assertEquals(app.getString(R.string.pincode_consecutive_digits_toast), save("1234", "9876", "9876"));
			assertEquals(app.getString(R.string.pincode_updating_dialog_msg), save("1234", "4826", "4826"));
			// Waits up to 10 s for the platform to hold the new PIN. The screen then returns to
			// Preferences.
			assertTrue(phone.waitFor(() -> "4826".equals(platform.pin()), 10000));
			phone.run(200);
			assertTrue(phone.top() instanceof Preferences);

			click((PreferenceActivity) phone.top(), R.string.settings_key_pin_code);
			phone.run(100);
			TextView last = phone.top().findViewById(R.id.pincode_last_modified);
			assertEquals(View.VISIBLE, phone.top().findViewById(R.id.pincode_last_modified_bg).getVisibility());
			// After a successful change, the last-modified line is visible and starts with its
			// label.
			assertTrue(last.getText().toString().startsWith("Last modified: "));
			StartApp.save(phone.top(), "target/pincode_last_modified.png");
		}
	}

	@Test
	public void beforeTheWizardIsDoneThePinCannotBeChanged() {
		// With provisioning still NEW, opening the screen toasts that the wizard is not done and
		// finishes at once, leaving nothing on top.
		VVMApplication.getServiceConfiguration().setParameter(SubscribingStatus.PROVISIONING_STATUS, "NEW");
		phone.open(new Intent(app, PINCodeSetup.class));
		assertEquals(app.getString(R.string.pincode_nut_not_done_toast), ShadowToast.getTextOfLatestToast().toString());
		assertEquals(null, phone.top());
	}
}
