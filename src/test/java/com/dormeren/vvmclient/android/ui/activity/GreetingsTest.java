/*
 * Exercises the greeting screens and GreetingManager under Robolectric. It covers listing, the
 * detail editor, switching between the personal and the name greeting, recording with its
 * countdown, duration limits and the sync that carries a saved greeting to a stub voicemail
 * platform and back. Each test gets a fresh Phone and waits for the app's service to bind. Tests
 * that need the platform call provision, which fills the shared platform field. stop then runs one
 * last sync and waits for its answer before closing the platform, so no sync is still talking to a
 * closed server. It also resets the media controller, read-only mode and the audio mode, since
 * those singletons outlive each test. The helpers record straight through the manager, open
 * screens by intent and save views as PNG files under target.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.SmsNetwork;
import com.dormeren.stubs.VoicemailPlatform;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.storage.Greeting;
import com.dormeren.vvmclient.android.storage.Greeting.State;
import com.dormeren.vvmclient.android.storage.Greeting.Type;
import com.dormeren.vvmclient.android.storage.MediaLib;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.Mailbox;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GreetingsTest {

	Phone phone;
	/**
	 * Null unless the test called provision; stop uses that to decide whether a final sync and
	 * close are needed.
	 */
	VoicemailPlatform platform;
	/**
	 * The singleton manager shared with the screens, so greetings recorded here are the ones the
	 * screens show.
	 */
	GreetingManager gm;

	@Before
	public void start() {
		phone = new Phone(System.out);
		gm = GreetingManager.getInstance();
		// Syncs and greeting storage go through the service, so each test waits up to 5 s for it
		// to be bound.
		phone.waitFor(() -> null != VVMApplication.getIService(), 5000);
	}

	@After
	public void stop() throws Exception {
		if (null != platform) {
			// The service's requests run in order: once this one is answered, its syncs are over.
			java.util.List<Boolean> results = sync();
			// Up to 20 s for the final sync's answer; any answer, true or false, is enough to
			// close the platform.
			phone.waitFor(() -> !results.isEmpty(), 20000);
			platform.close();
		}
		// Stops any playback a test started, so the PLAYING state does not leak into the next
		// test.
		MediaController.getInstance().reset();
		VVMApplication.readOnlyMode(false);
		((AudioManager) ReflectionHelpers.getField(AudioMonitor.getInstance(), "mMgr")).setMode(AudioManager.MODE_NORMAL);
	}

	/** Asks the service for a sync; the results it broadcasts from then on are added to the list. */
	java.util.List<Boolean> sync() throws Exception {
		// The callback may add from the service's thread while the test thread polls the list in
		// waitFor, so a copy-on-write list is used.
		java.util.List<Boolean> results = new java.util.concurrent.CopyOnWriteArrayList<>();
		VVMApplication.getIService().triggerSynchronization(new MainServiceCallback() {
			@Override
			public void triggerSynchronizationResult(boolean result) {
				results.add(result);
			}
		});
		// Returned at once and still empty; callers wait on it for the broadcast results.
		return results;
	}

	/** Records about two seconds through the greeting manager and saves it: a PENDING greeting. */
	Greeting record(Type type) {
		gm.setTempGreetingType(type);
		// startTempRecord returns false when recording cannot start, which would fail the test
		// here rather than later.
		assertTrue(gm.startTempRecord());
		phone.run(2000);
		gm.stopTempRecord();
		// Committing turns the temporary recording into the stored greeting of the chosen type,
		// read back on the next line.
		assertTrue(gm.commitTempFile());
		return gm.getGreeting(type);
	}

	/** Starts the platform and delivers its STATUS SMS: the phone gets its mail account. */
	SmsNetwork provision() throws Exception {
		// Kept in the field so stop can run the final sync and close it.
		platform = new VoicemailPlatform("//VVM", "12345", "vvm", "secret", "1234");
		SmsNetwork net = new SmsNetwork(phone.app(), platform);
		// The platform's STATUS message comes in as an SMS, which is how the app learns its mail
		// account.
		net.deliver(platform.statusSms());
		phone.run(100);
		return net;
	}

	Activity open(Class<? extends Activity> screen) {
		phone.open(new Intent(phone.app(), screen));
		phone.run(100);
		// Null when the screen refused to start or finished at once, as the in-call check in
		// recordAndReplay relies on.
		return phone.top();
	}

	static void shot(View root, String path) throws Exception {
		// The size comes from the laid-out view; createBitmap throws on a zero width or height, so
		// the view must already be measured.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Job 1: the list shows the placeholder, then the greeting the platform reports through the service's sync. */
	@Test
	public void greetingList() throws Exception {
		SmsNetwork net = provision();
		Activity list = open(GreetingActivity.class);
		ListView rows = list.findViewById(R.id.greetings_list);
		// Before any sync, the list holds only the default greeting's placeholder, which has no
		// file.
		assertEquals(1, rows.getCount());
		assertNull(((Greeting) rows.getItemAtPosition(0)).getFile());
		assertEquals(Type.DEFAULT_GREETING, ((Greeting) rows.getItemAtPosition(0)).getType());
		assertEquals(list.getString(R.string.greeting_stdgreeting_title),
				((TextView) rows.getChildAt(0).findViewById(R.id.greeting_label)).getText().toString());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		phone.run(100);
		// Clicking the placeholder keeps the list on top.
		assertEquals(list, phone.top()); // the standard greeting has no detail

		// A 6-byte header plus 100 frames of 13 bytes each gives 1306 bytes.
		byte[] amr = new byte[6 + 13 * 100]; // two seconds recorded through the voicemail menu
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		// Each frame's first byte, at 6, 19, 32 and so on up to 1293, is set to 0x04; the rest
		// stay zero.
		for (int i = 6; i < amr.length; i += 13) {
			amr[i] = 0x04;
		}
		net.deliver(platform.depositGreeting(false, amr, true));
		// The row's file appears only once the service's sync has fetched the deposited greeting,
		// so this waits up to 20 s.
		assertTrue(phone.waitFor(() -> null != ((Greeting) rows.getItemAtPosition(0)).getFile(), 20000));
		assertEquals(State.ACTIVE, ((Greeting) rows.getItemAtPosition(0)).getState());

		ToggleButton play = rows.getChildAt(0).findViewById(R.id.item_right_btn);
		play.performClick();
		// Checked straight after the click, with no clock run: the toggle starts the shared
		// controller at once.
		assertEquals(MediaController.State.PLAYING, MediaController.getInstance().getState());
		StartApp.save(list, "target/greeting_list.png");

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		phone.run(100);
		assertEquals(StdGreetingActivity.class, phone.top().getClass());

		// the greeting reaches the screen through a parcel, as Android hands intents over
		android.os.Parcel parcel = android.os.Parcel.obtain();
		// Writing the intent and reading it back from position 0 goes through the same
		// serialization a real hand-over would.
		phone.top().getIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// Without this loader, the Greeting extra could not be rebuilt from the parcel.
		received.setExtrasClassLoader(Greeting.class.getClassLoader());
		assertEquals(((Greeting) rows.getItemAtPosition(0)).getFile(),
				((Greeting) received.getSerializableExtra(Greeting.GREETING_OBJ)).getFile());
	}

	/** Job 2: detail of the active greeting; Edit offers the configured menu; record, save, cancel, play. */
	@Test
	public void greetingDetail() throws Exception {
		// A freshly recorded greeting is PENDING; here it is made ACTIVE and stored so the list
		// shows it as the active one.
		Greeting active = record(Type.CUSTOM_GREETING);
		active.setState(State.ACTIVE); // as the sync marks it once the platform has it on
		assertTrue(active.updateInStorage());
		Activity list = open(GreetingActivity.class);
		ListView rows = list.findViewById(R.id.greetings_list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		phone.run(100);
		Activity detail = phone.top();
		View edit = detail.findViewById(R.id.vvm_title_bar_edit_button);

		edit.performClick();
		// The menu is captured before the clock runs, while it is still the latest dialog.
		Dialog menu = ShadowDialog.getLatestDialog();
		phone.run(100);
		shot(menu.getWindow().getDecorView(), "target/greeting_edit_menu.png");
		menu.findViewById(R.id.menu_purchasegreeting).performClick();
		// The purchase entry starts an activity whose data is the configured operator URL.
		assertEquals(detail.getString(R.string.operator_greetings_url), shadowOf(detail).peekNextStartedActivity().getDataString());
		phone.run(100); // no browser on this phone

		edit.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_customgreeting).performClick();
		ToggleButton rec = detail.findViewById(R.id.media_bar_record_btn);
		rec.performClick();
		phone.run(1500);
		StartApp.save(detail, "target/greeting_detail_countdown.png");
		// After 1.5 s the countdown is still running, so nothing records yet.
		assertFalse(gm.isTempRecording());
		phone.run(2000);
		// By 3.5 s the countdown is over and recording has begun.
		assertTrue(gm.isTempRecording());
		phone.run(2000);
		rec.performClick();
		StartApp.save(detail, "target/greeting_detail_edit.png");
		detail.findViewById(R.id.vvm_title_bar_save_button).performClick();
		Greeting saved = gm.getActiveGreeting();
		assertEquals(Type.CUSTOM_GREETING, saved.getType());
		assertEquals(State.PENDING, saved.getState());
		// More than the 6-byte AMR header means audio frames were written.
		assertTrue(new File(saved.getFile().getPath()).length() > 6);

		edit.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_namegreeting).performClick();
		rec.performClick();
		phone.run(4500);
		rec.performClick();
		assertTrue(gm.getTempFile().exists());
		detail.findViewById(R.id.vvm_title_bar_cancel_button).performClick();
		// Cancel deletes the temporary recording and stores no name greeting.
		assertFalse(gm.getTempFile().exists());
		assertNull(gm.getGreeting(Type.NAME_GREETING));

		detail.findViewById(R.id.media_bar_play_pause_btn).performClick();
		phone.run(3100); // the operator's playback delay
		assertEquals(MediaController.State.PLAYING, ((MediaBar) detail.findViewById(R.id.stdgreeting_media_panel)).getMediaController().getState());
		StartApp.save(detail, "target/greeting_detail.png");

		// External storage now reports 100 blocks with none free, so Edit refuses with the
		// storage-full toast.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		edit.performClick();
		assertEquals(detail.getString(R.string.greeting_error_storage_full), ShadowToast.getTextOfLatestToast());
	}

	/** Job 3: the active greeting plays with seek bar and speaker; Switch to a name greeting and back, each synced. */
	@Test
	public void activeGreeting() throws Exception {
		provision();
		record(Type.CUSTOM_GREETING);
		// Syncs first, so the platform and the phone agree that the custom greeting is the one on.
		oneGreetingOn(Type.CUSTOM_GREETING);
		Activity select = open(GreetingSelect.class);
		View play = select.findViewById(R.id.greeting_play_btn);
		View speaker = select.findViewById(R.id.greeting_speaker_btn);
		play.performClick();
		speaker.performClick();
		// Half a second of playback moves the seek bar past 0.
		phone.run(500);
		assertTrue(play.isSelected());
		assertTrue(speaker.isSelected());
		assertTrue(((SeekBar) select.findViewById(R.id.greeting_seekbar)).getProgress() > 0);
		StartApp.save(select, "target/greeting_select.png");

		select.findViewById(R.id.greetingselect_switch_btn).performClick();
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		// The personal greeting sits at position 0 and the name greeting at 1, as
		// arraysMatchTypesByText checks.
		assertEquals(0, types.getListView().getCheckedItemPosition());
		types.getListView().setItemChecked(1, true);
		phone.run(100);
		shot(types.getWindow().getDecorView(), "target/greeting_switch.png");
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(100);
		assertEquals(GreetingSetup.class, phone.top().getClass());
		// Confirming the name greeting opens the setup screen with the manager's temporary type
		// set to it.
		assertEquals(Type.NAME_GREETING, gm.getTempGreetingType());
		phone.top().findViewById(R.id.greeting_record_btn).performClick();
		// 4.5 s covers the countdown and then some recording before the second click stops it.
		phone.run(4500);
		phone.top().findViewById(R.id.greeting_record_btn).performClick();
		phone.top().findViewById(R.id.greetingsetup_ok_btn).performClick();
		oneGreetingOn(Type.NAME_GREETING);

		// back to the personal greeting: the stored one is saved again, without recording
		select.findViewById(R.id.greetingselect_switch_btn).performClick();
		types = (AlertDialog) ShadowDialog.getLatestDialog();
		// Now that the name greeting is on, the dialog opens with position 1 checked.
		assertEquals(1, types.getListView().getCheckedItemPosition());
		types.getListView().setItemChecked(0, true);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(100);
		View save = phone.top().findViewById(R.id.greetingsetup_ok_btn);
		// Save is enabled without a new recording because a stored personal greeting already
		// exists.
		assertTrue(save.isEnabled());
		save.performClick();
		oneGreetingOn(Type.CUSTOM_GREETING);
	}

	/** After a sync: one greeting on at the platform and one ACTIVE row, of this type, which the greeting tab plays. */
	void oneGreetingOn(Type type) throws Exception {
		phone.run(100); // the provider's observer asks for the greeting sync first
		java.util.List<Boolean> results = sync();
		// Waits for a successful sync; a false result alone would keep this waiting until the 20 s
		// run out.
		assertTrue(phone.waitFor(() -> results.contains(true), 20000));
		java.util.List<String> on = new java.util.ArrayList<>();
		// Collects the greeting-type header of every platform greeting flagged on; exactly one is
		// expected, with the value for this type.
		for (long uid : platform.uids("Greetings")) {
			if (platform.flags("Greetings", uid).contains(VoicemailPlatform.GREETING_ON)) {
				on.add(platform.header("Greetings", uid, "X-CNS-Greeting-Type"));
			}
		}
		assertEquals(java.util.List.of(Type.NAME_GREETING == type ? "voice-signature" : "normal-greeting"), on);
		for (Type t : new Type[] { Type.CUSTOM_GREETING, Type.NAME_GREETING }) {
			// A type with no stored row is skipped; every stored one must be ACTIVE if it is the
			// requested type and INACTIVE otherwise.
			if (null != gm.getGreeting(t)) {
				assertEquals(t == type ? State.ACTIVE : State.INACTIVE, gm.getGreeting(t).getState());
			}
		}
		open(GreetingSelect.class);
		// Opening GreetingSelect loads the active greeting into the shared media controller, so
		// its source names the file.
		assertEquals(gm.getGreeting(type).getFile(), ((MediaFile) MediaController.getInstance().getSource()).getPath());
		// Closed again, so the next open starts a fresh screen.
		phone.top().finish();
		phone.run(100);
	}

	/** Job 4: record after the countdown, replay, Save makes it the pending greeting; Cancel drops one; none during a call. */
	@Test
	public void recordAndReplay() throws Exception {
		gm.setTempGreetingType(Type.CUSTOM_GREETING);
		Activity setup = open(GreetingSetup.class);
		View rec = setup.findViewById(R.id.greeting_record_btn);
		View play = setup.findViewById(R.id.greeting_play_btn);
		View save = setup.findViewById(R.id.greetingsetup_ok_btn);
		// With nothing recorded yet, there is nothing to play or save.
		assertFalse(play.isEnabled());
		assertFalse(save.isEnabled());
		StartApp.save(setup, "target/greeting_setup.png");
		rec.performClick();
		phone.run(1500);
		StartApp.save(setup, "target/greeting_setup_countdown.png");
		phone.run(2000);
		// At 3.5 s the countdown is over and the record button shows recording.
		assertTrue(rec.isSelected());
		phone.run(2000);
		StartApp.save(setup, "target/greeting_setup_recording.png");
		rec.performClick();
		assertTrue(save.isEnabled());
		play.performClick();
		phone.run(500);
		assertTrue(play.isSelected());
		StartApp.save(setup, "target/greeting_setup_replay.png");
		save.performClick();
		phone.run(100);
		// Save finishes the setup screen.
		assertTrue(setup.isDestroyed());
		Greeting saved = gm.getActiveGreeting();
		assertEquals(Type.CUSTOM_GREETING, saved.getType());
		assertEquals(State.PENDING, saved.getState());

		gm.setTempGreetingType(Type.NAME_GREETING);
		setup = open(GreetingSetup.class);
		setup.findViewById(R.id.greeting_record_btn).performClick();
		phone.run(4500);
		setup.findViewById(R.id.greeting_record_btn).performClick();
		setup.findViewById(R.id.greetingsetup_cancel_btn).performClick();
		phone.run(100);
		assertFalse(gm.getTempFile().exists());
		// Cancel drops the recording: no temporary file and no stored name greeting.
		assertNull(gm.getGreeting(Type.NAME_GREETING));

		((AudioManager) ReflectionHelpers.getField(AudioMonitor.getInstance(), "mMgr")).setMode(AudioManager.MODE_IN_CALL);
		// With the audio mode in a call, the setup screen does not stay open, so open returns
		// null, and a toast explains why.
		assertEquals(null, open(GreetingSetup.class));
		assertEquals(setup.getString(R.string.greeting_incall_cannot_launch_toast), ShadowToast.getTextOfLatestToast());
	}

	/** Job 5: a greeting saved on the phone reaches the platform's Greetings folder, flagged on, and comes back ACTIVE. */
	@Test
	public void savedGreetingReachesPlatform() throws Exception {
		provision();
		gm.setTempGreetingType(Type.NAME_GREETING);
		Activity setup = open(GreetingSetup.class);
		setup.findViewById(R.id.greeting_record_btn).performClick();
		phone.run(4500);
		setup.findViewById(R.id.greeting_record_btn).performClick();
		setup.findViewById(R.id.greetingsetup_ok_btn).performClick();
		// Waits for the sync to report the platform's acceptance, which marks the pending greeting
		// ACTIVE.
		assertTrue(phone.waitFor(() -> State.ACTIVE == gm.getActiveGreeting().getState(), 20000));
		// Only this greeting was deposited, so the folder's first uid is it.
		long uid = platform.uids("Greetings").get(0);
		assertTrue(platform.flags("Greetings", uid).contains(VoicemailPlatform.GREETING_ON));
		assertEquals("voice-signature", platform.header("Greetings", uid, "X-CNS-Greeting-Type"));
	}

	/** A new greeting is pending and turns the others off; switching back makes the stored one pending again. */
	@Test
	public void activeAndPendingChoice() {
		Greeting custom = record(Type.CUSTOM_GREETING);
		record(Type.NAME_GREETING);
		// The newer recording becomes the active greeting and turns the personal one INACTIVE.
		assertEquals(Type.NAME_GREETING, gm.getActiveGreeting().getType());
		assertEquals(State.INACTIVE, gm.getGreeting(Type.CUSTOM_GREETING).getState());

		gm.setTempGreetingType(Type.CUSTOM_GREETING);
		// With the temporary type set to the personal greeting, the switch makes its stored row
		// pending again, keeping the same key.
		assertTrue(gm.switchActiveGreeting());
		assertEquals(custom.getKey(), gm.getActiveGreeting().getKey());
		assertEquals(State.PENDING, gm.getActiveGreeting().getState());
		assertEquals(State.INACTIVE, gm.getGreeting(Type.NAME_GREETING).getState());
		assertTrue(gm.hasPendingActivationGreeting());
	}

	/** Defaults of 30 s (name) and 5 min (custom) give way to the platform's; the recorder stops there. */
	@Test
	public void maximumDurations() {
		ServiceConfiguration config = VVMApplication.getServiceConfiguration();
		// Zero in both parameters leaves the defaults in force: 30000 ms for the name greeting and
		// 300000 ms for the personal one.
		config.setIntParameter("vs_max_length", 0);
		config.setIntParameter("greetings_max_length", 0);
		assertEquals(30000, GreetingManager.getMaxDuration(Type.NAME_GREETING));
		assertEquals(300000, GreetingManager.getMaxDuration(Type.CUSTOM_GREETING));
		// The standard greeting is never recorded, so it has no maximum.
		assertEquals(0, GreetingManager.getMaxDuration(Type.DEFAULT_GREETING));
		config.setIntParameter("greetings_max_length", 1);
		// The platform value is in seconds: 1 gives 1000 ms.
		assertEquals(1000, GreetingManager.getMaxDuration(Type.CUSTOM_GREETING));

		gm.setTempGreetingType(Type.CUSTOM_GREETING);
		Activity setup = open(GreetingSetup.class);
		View rec = setup.findViewById(R.id.greeting_record_btn);
		rec.performClick();
		phone.run(3100);
		// At 3.1 s the countdown has just ended and recording is on.
		assertTrue(rec.isSelected());
		// The 1000 ms limit then stops it by itself within 5 s, and the file is no longer than
		// that.
		assertTrue(phone.waitFor(() -> !rec.isSelected(), 5000));
		assertTrue(new MediaFile(gm.getExistingTempFileUri()).getDuration() <= 1000);
	}

	/** The screens match the array entries by text: each names a type, or the operator's page. */
	@Test
	public void arraysMatchTypesByText() {
		Activity setup = open(GreetingSelect.class);
		GreetingSelect select = (GreetingSelect) setup;
		assertEquals(0, select.getPositionForType(Type.CUSTOM_GREETING));
		assertEquals(1, select.getPositionForType(Type.NAME_GREETING));
		// The third entry is the link to the operator's page, not a greeting type.
		assertEquals(setup.getString(R.string.greeting_type_url_text), select.mGreetingTypes[2]);
		for (String entry : setup.getResources().getStringArray(R.array.greeting_type_entries_nut)) {
			boolean known = false;
			for (Type type : Type.values()) {
				// The flag is OR-ed over all types, so an entry passes if any type's display text
				// equals it.
				known |= type.getStandardDisplayString().equals(entry);
			}
			assertTrue(entry, known);
		}
		// The detail's Edit menu offers four choices.
		assertEquals(4, setup.getResources().getStringArray(R.array.stdgreeting_edit_options_dialog_array).length);
	}

	Activity openGreeting(Intent intent) {
		// Records a personal greeting and hands it to the detail screen as its extra; any extras
		// the caller set on the intent are kept.
		return phone.open(intent.setClass(phone.app(), StdGreetingActivity.class).putExtra("GREETING_OBJ", record(Type.CUSTOM_GREETING)));
	}

	/** Cancel or Save during the countdown ends it: nothing records, and the next record counts down again. */
	@Test
	public void countdownEndsWithCancelOrSave() {
		Activity detail = openGreeting(new Intent());
		View edit = detail.findViewById(R.id.vvm_title_bar_edit_button);
		View rec = detail.findViewById(R.id.media_bar_record_btn);
		// The first pass cancels during the countdown and the second saves during it; 0 marks a
		// last pass that presses nothing.
		for (int button : new int[] { R.id.vvm_title_bar_cancel_button, R.id.vvm_title_bar_save_button, 0 }) {
			edit.performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.menu_customgreeting).performClick();
			rec.performClick();
			phone.run(1500);
			assertFalse(gm.isTempRecording());
			if (0 != button) {
				detail.findViewById(button).performClick();
				// 4.5 s after the record click, well past the 3.5 s at which recording normally
				// starts, so not recording shows the countdown ended.
				phone.run(3000);
				assertFalse(gm.isTempRecording());
			}
		}
		phone.run(2000);
		// In the last pass the countdown runs out, 1.5 s plus 2 s, and recording begins; the click
		// below stops it.
		assertTrue(gm.isTempRecording());
		rec.performClick();
	}

	/** Audio picked from the library fills the bar once: after Cancel, leaving and coming back keeps the greeting. */
	@Test
	public void pickedMediaIsReadOnce() throws Exception {
		File picked = new File(phone.app().getFilesDir(), "picked.amr");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// Two seconds of AMR audio, as built by Mailbox.amr.
			out.write(Mailbox.amr(2));
		}
		ContentValues row = new ContentValues();
		row.put(MediaLib.AUDIO_DATA, Uri.fromFile(picked).toString());
		// A media library row points at the file; its id goes to the detail screen as
		// MEDIA_RETURN_ID.
		long id = ContentUris.parseId(phone.app().getContentResolver().insert(MediaLib.CONTENT_URI, row));
		Activity detail = openGreeting(new Intent().putExtra("MEDIA_RETURN_ID", id));
		MediaController bar = ((MediaBar) detail.findViewById(R.id.stdgreeting_media_panel)).getMediaController();
		// The picked file fills the media bar on the first start.
		assertEquals(Uri.fromFile(picked), ((MediaFile) bar.getSource()).getPath());
		detail.findViewById(R.id.vvm_title_bar_cancel_button).performClick();
		// Opening and closing another screen makes the detail resume; the picked media must not be
		// read again then.
		open(GreetingSelect.class).finish();
		phone.run(100);
		assertEquals(detail, phone.top());
		// After the Cancel, the bar holds the stored greeting's file, not the picked one.
		assertEquals(gm.getGreeting(Type.CUSTOM_GREETING).getFile(), ((MediaFile) bar.getSource()).getPath());
	}

	/** Held to the ear while the greeting plays through the earpiece, the screen dims; taken away, it lights again. */
	@Test
	public void greetingDimsNearTheEar() {
		SensorManager sensors = phone.app().getSystemService(SensorManager.class);
		// Registers a proximity sensor for the detail screen to listen to while playing.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		Settings.System.putInt(phone.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		Activity detail = openGreeting(new Intent());
		detail.findViewById(R.id.media_bar_play_pause_btn).performClick();
		// 3.1 s covers the playback delay, so the greeting is playing when the readings arrive.
		phone.run(3100);
		for (float distance : new float[] { 0, 5 }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[] { distance }).build());
			// A reading of 0 (near) sets the window's brightness to 0.05; a reading of 5 (far)
			// brings it back to 0.4.
			assertEquals(0 == distance ? 0.05f : 0.4f, detail.getWindow().getAttributes().screenBrightness, 0.001f);
		}
	}

	/** The greeting screens stop listening to the audio monitor once closed. */
	@Test
	public void closedScreensLeaveTheAudioMonitor() {
		gm.setTempGreetingType(Type.CUSTOM_GREETING);
		for (Class<? extends Activity> type : java.util.List.of(GreetingSelect.class, GreetingSetup.class)) {
			Activity screen = open(type);
			// The screen's listener is read before finishing, so it can be looked for among the
			// monitor's listeners afterwards.
			Object listener = ReflectionHelpers.getField(screen, "mMonitor");
			screen.finish();
			phone.run(100);
			for (WeakReference<?> each : (java.util.List<WeakReference<?>>) ReflectionHelpers.getField(AudioMonitor.getInstance(), "mListeners")) {
				// No weak reference may still point at the closed screen's listener.
				assertTrue(listener != each.get());
			}
		}
	}
}
