/*
 * Checks what the preferences screen and the title bar do to the stored settings and to the stub
 * services. Each test opens a screen on a Phone and presses preferences by their key string
 * through PinSetupTest.click. It reads the result back from the app's Configuration, from the
 * content provider, or from Robolectric's records of dialogs, toasts, broadcasts and started
 * activities. prefs reads the top activity again on every call, since presses may start or rebuild
 * screens. Some steps also write screenshots under target/.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.ActivationGateway;
import com.dormeren.stubs.SmsNetwork;
import com.dormeren.stubs.VoicemailPlatform;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** The preferences screen, the user guide, about, and the title bar's speaker toggle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PreferencesTest {

	private final Context app = VVMApplication.getContext();
	private final Configuration conf = VVMApplication.getConfiguration();
	private final Phone phone = new Phone(System.out);

	/**
	 * Casts whatever is on top at the moment of the call; it throws ClassCastException if a
	 * non-preference activity, such as the user guide, is on top.
	 */
	private PreferenceActivity prefs() {
		return (PreferenceActivity) phone.top();
	}

	/**
	 * Reads the dialog's body through the framework's android.R.id.message view.
	 */
	private String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void checkBoxesAndListsAreKeptForConfiguration() throws Exception {
		phone.open(new Intent(app, Preferences.class));
		StartApp.save(prefs(), "target/preferences.png");
		// Each row pairs a check box's key string with the Configuration getter that should follow
		// it.
		Object[][] boxes = { { R.string.settings_key_group_messages, (BooleanSupplier) conf::isGroupMessages },
				{ R.string.settings_key_message_deletion_warning, (BooleanSupplier) conf::isWarnUnreadMsgDeletion },
				{ R.string.settings_key_display_picture, (BooleanSupplier) conf::isShowContactPicture },
				{ R.string.settings_key_display_soon_deleted, (BooleanSupplier) conf::isShowSoonDeletedIndicator },
				{ R.string.settings_key_speakerphone, (BooleanSupplier) conf::isSpeakerPhoneOn },
				{ R.string.settings_key_enable_notifications, (BooleanSupplier) conf::isNotificationsEnable },
				{ R.string.settings_key_notification_vibrate, (BooleanSupplier) conf::isNotificationVibrate },
				{ R.string.settings_key_notification_led, (BooleanSupplier) conf::isNotificationLed } };
		for (Object[] box : boxes) {
			// The value is read before each press, so the check holds whatever the default is: the
			// press must flip it, and a failure message names the key.
			boolean before = ((BooleanSupplier) box[1]).getAsBoolean();
			PinSetupTest.click(prefs(), (Integer) box[0]);
			assertNotEquals(app.getString((Integer) box[0]), before, ((BooleanSupplier) box[1]).getAsBoolean());
		}

		PinSetupTest.click(prefs(), R.string.settings_key_automatic_playback);
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the third entry of the mode list, which must map to ALWAYS; the stored mode is
		// read only after the dialog is closed and posted work has run.
		modes.getListView().performItemClick(null, 2, 2);
		modes.dismiss(); // what the list's posted dismiss does
		phone.run(100);
		assertEquals(Configuration.AutoPlaybackMode.ALWAYS, conf.getAutoPlaybackMode());

		PinSetupTest.click(prefs(), R.string.settings_key_notification_sound);
		// getNextStartedActivity removes the intent from the record, so the call after the
		// greeting press sees only what that press starts.
		Intent picker = shadowOf(prefs()).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// Feeds a made-up ringtone URI back as the picker's result, as if the user chose it; the
		// screen must store it unchanged.
		shadowOf(prefs()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals(sound, conf.getNotificationSoundUri());

		PinSetupTest.click(prefs(), R.string.settings_key_greeting);
		assertEquals(GreetingActivity.class.getName(), shadowOf(prefs()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteAllAsksThenMarksTheMessages() {
		ContentValues msg = new ContentValues();
		msg.put("SENDER", "0639123456");
		// One bare message row, with only a sender, gives the wipe something to mark.
		app.getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, msg);
		phone.open(new Intent(app, Preferences.class));
		PinSetupTest.click(prefs(), R.string.settings_key_delete_all_messages);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.preferences_wipe_confirm_dialog_body), message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(100);
		assertEquals(app.getString(R.string.settings_toast_messages_deleted), ShadowToast.getTextOfLatestToast().toString());
		// The wipe is also announced by broadcast, and it must be the first broadcast sent in this
		// test.
		assertEquals("bcast_action_wipe", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		android.database.Cursor c = app.getContentResolver().query(VVMProvider.Messages.CONTENT_URI, new String[] { "SYNC" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0)); // DELETED, for the next sync
		c.close();
	}

	@Test
	public void serviceIsDeactivatedAndActivatedThroughTheGateway() throws Exception {
		// Both stubs are closed at the end even on failure. The gateway's callback turns each
		// request into the matching Activate or Deactivate SMS from the client, so the platform's
		// status follows the app's requests.
		try (VoicemailPlatform platform = PinSetupTest.subscriber(phone, "READY");
				ActivationGateway gateway = new ActivationGateway((number, on) -> platform.onClientSms(on ? "Activate" : "Deactivate"))) {
			// Points the gateway address parameter at the stub, so the app's request goes to it.
			VVMApplication.getServiceConfiguration().setParameter("vvg_address_ip_mayotte", gateway.url());
			phone.open(new Intent(app, Preferences.class));
			// the screen is rebuilt when a setting changes: the entry is looked up each time
			java.util.function.Supplier<String> entry = () -> prefs().findPreference(app.getString(R.string.settings_key_deactivate_service)).getTitle().toString();
			assertEquals(app.getString(R.string.settings_deactivate_service_title), entry.get());
			PinSetupTest.click(prefs(), R.string.settings_key_deactivate_service);
			assertTrue(phone.waitFor(() -> app.getString(R.string.settings_activate_service_title).equals(entry.get()), 10000));
			// The request body carries the subscriber number, the key and a fixed text.
			assertEquals("from=0639123456&key=Deactivate&text=examplevendor", gateway.requests().get(0));
			assertEquals('P', platform.status());
			assertEquals(app.getString(R.string.settings_toast_deactivation_request_sent), ShadowToast.getTextOfLatestToast().toString());
			assertEquals(0, new SmsNetwork(app, platform).pumpFromApp()); // no Activate SMS undoes it
			assertEquals('P', platform.status());
			// A second press on the same entry, now titled for activation, sends the opposite
			// request and brings the deactivation title back.
			PinSetupTest.click(prefs(), R.string.settings_key_deactivate_service);
			assertTrue(phone.waitFor(() -> app.getString(R.string.settings_deactivate_service_title).equals(entry.get()), 10000));
			assertEquals('N', platform.status());
		}
	}

	@Test
	public void userGuideShowsItsPageAndAboutTheBuild() throws Exception {
		phone.open(new Intent(app, Preferences.class));
		PinSetupTest.click(prefs(), R.string.settings_key_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about text carries the app name with version 1.0 and build 1, as the build under
		// test reports them.
		assertEquals("Visual Voicemail\nVersion 1.0 (build 1)", message(about));
		StartChecksTest.shot(about.getWindow().getDecorView(), "target/about.png");
		about.dismiss();
		PinSetupTest.click(prefs(), R.string.settings_key_user_guide);
		phone.run(100);
		assertEquals(UserGuide.class, phone.top().getClass());
		// The guide hosts its page as a local activity keyed by the screen id; the first child of
		// that page's content view is the WebView.
		android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) ((UserGuide) phone.top())
				.getLocalActivityManager().getActivity(String.valueOf(R.id.userguide_screen)).findViewById(android.R.id.content)).getChildAt(0);
		// Stripping the asset prefix from the last loaded URL leaves the asset path, whose text
		// must contain User guide.
		String asset = shadowOf(page).getLastLoadedUrl().replace("file:///android_asset/", "");
		assertTrue(new String(app.getAssets().open(asset).readAllBytes()).contains("User guide"));
		StartChecksTest.shot(phone.top().getWindow().getDecorView(), "target/userguide.png");
	}

	/** Opens the title bar's soft menu of the screen shown in Navigation and picks an entry. */
	private void softMenu(Navigation nav, int entry, String png) throws Exception {
		// Acts on the screen currently hosted by Navigation, so the caller selects the tab or
		// message first.
		nav.getLocalActivityManager().getCurrentActivity().findViewById(R.id.vvm_title_menu_button).performClick();
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The about entry being visible proves the menu dialog opened; png, when not null, names a
		// screenshot of it.
		assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.menu_about).getVisibility());
		if (png != null) StartChecksTest.shot(menu.getWindow().getDecorView(), png);
		menu.findViewById(entry).performClick();
		phone.run(300);
	}

	@Test
	public void softMenuOpensUserGuideAndSettingsWhereEmptyingTheTrashClosesItsMessage() throws Exception {
		// Makes the device report no hardware menu key before Navigation opens.
		org.robolectric.shadows.ShadowViewConfiguration.setHasPermanentMenuKey(false);
		// Creates a message in the trash folder and keeps its id, which is read back after the
		// trash is emptied.
		long trashed = com.dormeren.vvmclient.android.ui.Mailbox.voice("0639555777", 90, false, "trash", 3);
		Navigation nav = (Navigation) phone.open(com.dormeren.vvmclient.android.ui.Mailbox.navigation());
		((android.view.ViewGroup) nav.findViewById(R.id.navigation_bar)).getChildAt(5).performClick(); // the greeting tab
		phone.run(300);
		assertEquals(GreetingSelect.class, nav.getLocalActivityManager().getCurrentActivity().getClass());
		softMenu(nav, R.id.menu_user_guide, null);
		assertEquals(UserGuide.class, phone.top().getClass());
		phone.top().finish();
		phone.run(300);
		softMenu(nav, R.id.menu_about, null);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Visual Voicemail\nVersion 1.0 (build 1)", message(about));
		about.dismiss();
		// Tab 4 is expected to list the trashed message, the only row clicked next.
		android.widget.ExpandableListView list = MessageListTest.tab(phone, nav, 4);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		phone.run(300);
		// Kept so the test can later check that emptying the trash finishes this screen.
		Activity detail = nav.getLocalActivityManager().getCurrentActivity();
		assertEquals(MessageDetailActivity.class, detail.getClass());
		softMenu(nav, R.id.menu_user_guide, "target/soft_menu.png");
		assertEquals(UserGuide.class, phone.top().getClass());
		phone.top().finish();
		phone.run(300);
		softMenu(nav, R.id.menu_settings, null);
		assertTrue(prefs() instanceof Preferences);
		PinSetupTest.click(prefs(), R.string.settings_key_display_favorite); // shown: the operator has favourites
		// The indicator starts shown, so one press turns it off.
		assertEquals(false, conf.isShowFavoriteIndicator());
		PinSetupTest.click(prefs(), R.string.settings_key_delete_trash_messages);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.preferences_wipe_trash_confirm_dialog_body), message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(300);
		// SYNC 2 marks the row deleted for the next sync, as in deleteAllAsksThenMarksTheMessages.
		assertEquals("2", com.dormeren.vvmclient.android.ui.Mailbox.column(trashed, "SYNC"));
		assertTrue(detail.isFinishing()); // the open message screen closes
		PinSetupTest.click(prefs(), R.string.settings_key_enable_trash); // nothing left to wipe: turned off at once
		assertEquals(false, conf.isUserEnabled("trash"));
	}

	@Test
	public void speakerToggleKeepsTheSetting() throws Exception {
		// Leaves the phone provisioned as READY and closes the platform at once, since this test
		// sends it nothing.
		PinSetupTest.subscriber(phone, "READY").close();
		phone.open(new Intent(app, PINCodeSetup.class));
		ToggleButton speaker = phone.top().findViewById(R.id.vvm_title_bar_volume_button);
		// The toggle mirrors the stored setting, and the press below must leave it on, so the
		// setting starts off.
		assertEquals(conf.isSpeakerPhoneOn(), speaker.isChecked());
		speaker.performClick();
		assertTrue(conf.isSpeakerPhoneOn());
		phone.top().finish();
		phone.run(100);
		phone.open(new Intent(app, PINCodeSetup.class));
		// A fresh screen must read the setting back rather than keep the old toggle's state.
		assertTrue(((ToggleButton) phone.top().findViewById(R.id.vvm_title_bar_volume_button)).isChecked());
	}
}
