/*
 * Drives the message detail screen under Robolectric, reached by tapping rows in a Navigation's
 * tab lists, and checks its views, toasts, started intents and the provider columns that Mailbox
 * reads back. The static helpers open and click are shared with other tests: open taps a list row
 * and returns the activity the navigation's local activity manager now shows, and click taps a
 * button and captures the intent it started. Each test seeds its mailbox rows before building the
 * Phone, then uses phone.run to let time pass so that delayed steps, such as the playback delay,
 * take effect. The last test checks that a stop or an incoming call during that delay leaves the
 * player idle.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.PhoneContacts;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Job 5: the message detail with its player, reply buttons, trash, more options and text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MessageDetailTest {

	/**
	 * Returns the detail for a list row. Row is used both as the child view index and as the
	 * adapter position, and these match only while the list's first visible position is 0. The 300
	 * ms run lets the detail start inside the navigation host before the current activity is read.
	 */
	static MessageDetailActivity open(Phone phone, Navigation nav, int tab, int row) {
		ExpandableListView list = MessageListTest.tab(phone, nav, tab);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		phone.run(300);
		return (MessageDetailActivity) nav.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The intent is peeked right after the click and before phone.run lets queued work proceed, so
	 * only an activity the button starts synchronously is captured. A peek leaves the intent in
	 * Robolectric's record.
	 */
	static Intent click(Phone phone, MessageDetailActivity detail, int button) {
		detail.findViewById(button).performClick();
		Intent started = shadowOf(phone.app()).peekNextStartedActivity();
		phone.run(100);
		return started;
	}

	@Test
	public void detailPlaysRepliesTrashesAndAsksForTheText() throws Exception {
		// The contact gives the number a name, a mobile type, a photo and a mail address, which
		// the detail shows and the mail button uses.
		PhoneContacts.install().add("Alice Martin", "0639123456", CommonDataKinds.Phone.TYPE_MOBILE,
				MessageListTest.photo(), "alice@example.org");
		long voice = Mailbox.voice("0639123456", 5, true, null, 4);
		// The second message is created with false. After the first one has been trashed, it is
		// what row 0 of the same tab opens, and the favourite step acts on it.
		long read = Mailbox.voice("0639555777", 50, false, null, 2);
		Phone phone = new Phone(System.out);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		// This is a one-element array because the lambda can only capture effectively final
		// locals. The listener keeps the shadow of each MediaPlayer created, so an error can be
		// injected into the live player later.
		ShadowMediaPlayer[] playing = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> playing[0] = shadow);
		MessageDetailActivity detail = open(phone, nav, 0, 0);

		assertEquals("New message", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Alice Martin", ((TextView) detail.findViewById(R.id.msg_detail_name)).getText().toString());
		// The type label has a space on both sides here, while the list row shows it without the
		// trailing space.
		assertEquals(" - Mobile ", ((TextView) detail.findViewById(R.id.msg_detail_title_type)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.msg_detail_time)).getText().toString().startsWith("Today"));

		// play: with the speaker off it starts after the operator's delay, and marks the message read
		detail.findViewById(R.id.media_bar_play_pause_btn).performClick();
		phone.run(100);
		// At 100 ms the delay toast is shown and STATUS is still 1. After 3000 ms more (3100 in
		// all, past the 3 s delay) the player is PLAYING and STATUS is 0, so the message is marked
		// read when playback starts, not on the click.
		assertEquals("Hold the phone to your ear: playback starts in 3 s", ShadowToast.getTextOfLatestToast());
		assertEquals("1", Mailbox.column(voice, "STATUS"));
		phone.run(3000);
		MediaController player = ((com.dormeren.common.android.ui.toolkit.MediaBar) detail
				.findViewById(R.id.msg_detail_media_panel)).getMediaController();
		assertEquals(MediaController.State.PLAYING, player.getState());
		assertEquals("0", Mailbox.column(voice, "STATUS"));
		StartApp.save(nav, "target/detail.png");
		// The volume button turns the speaker on in both the app's configuration and the system
		// AudioManager.
		detail.findViewById(R.id.vvm_title_bar_volume_button).performClick();
		assertTrue(VVMApplication.getConfiguration().isSpeakerPhoneOn());
		assertTrue(((AudioManager) phone.app().getSystemService(AudioManager.class)).isSpeakerphoneOn());
		// a player error stops the playback and lets the phone sleep again
		assertTrue(VVMApplication.isWakelocked());
		// This simulates the MediaPlayer's error callback. The wake lock held during playback must
		// be released by it.
		playing[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(VVMApplication.isWakelocked());

		// call back, SMS and mail open their intents
		assertEquals("tel:0639123456", click(phone, detail, R.id.msg_detail_callback).getDataString());
		// SMS uses ACTION_SENDTO with an sms: URI on the same number that call back dials.
		Intent sms = click(phone, detail, R.id.msg_detail_sms);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:0639123456", sms.getDataString());
		detail.findViewById(R.id.msg_detail_mail).performClick();
		Intent mail = null;
		// Polls up to 50 times at 20 ms, a bound of about one second, for the mail intent instead
		// of reading it once as click does.
		for (int i = 0; i < 50 && null == mail; i++) {
			Thread.sleep(20);
			mail = shadowOf(phone.app()).peekNextStartedActivity();
		}
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("alice@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		phone.run(100);

		// the text is asked of the service (shown once it arrives: PlatformMessageTest)
		detail.findViewById(R.id.msg_detail_v2t).performClick();
		// While the request is pending, VTCREQUESTING is 1 and the button is disabled, so a second
		// tap cannot send a duplicate request.
		assertEquals("Requesting the text of the message…", ShadowToast.getTextOfLatestToast());
		assertEquals("1", Mailbox.column(voice, "VTCREQUESTING"));
		assertEquals(false, detail.findViewById(R.id.msg_detail_v2t).isEnabled());
		// no platform here: the service's answer is a failure, and the button can be used again
		assertTrue(phone.waitFor(() -> "Text request sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
		assertEquals("0", Mailbox.column(voice, "VTCREQUESTING"));
		assertEquals(true, detail.findViewById(R.id.msg_detail_v2t).isEnabled());

		// the trash button moves it to the trash and closes the detail
		detail.findViewById(R.id.media_bar_library_btn).performClick();
		// After 300 ms the detail has closed and the tab's MessageList is current again.
		phone.run(300);
		assertEquals("Message moved to trash", ShadowToast.getTextOfLatestToast());
		assertEquals("trash", Mailbox.column(voice, "TAG"));
		assertEquals(MessageList.class, nav.getLocalActivityManager().getCurrentActivity().getClass());

		// more options of a read message: add it to the favourites
		detail = open(phone, nav, 0, 0);
		detail.findViewById(R.id.media_bar_options_btn).performClick();
		phone.run(100);
		Dialog options = ShadowDialog.getLatestDialog();
		MessageActionsTest.save(options, "target/detail_options.png");
		options.findViewById(R.id.more_option_fav).performClick();
		phone.run(300);
		assertEquals("Message added to favourites", ShadowToast.getTextOfLatestToast());
		assertEquals("favorites", Mailbox.column(read, "TAG"));

		// more options of a message in the trash: move it back
		detail = open(phone, nav, 4, 0);
		detail.findViewById(R.id.media_bar_options_btn).performClick();
		phone.run(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.more_option_moveback).performClick();
		phone.run(300);
		assertEquals("Message moved out of trash", ShadowToast.getTextOfLatestToast());
		// Moving a message back clears TAG to null rather than setting another tag.
		assertEquals(null, Mailbox.column(voice, "TAG"));
	}

	/** Opened before the app's service is bound, as from a notification, the detail shows and closes. */
	@Test
	public void detailBeforeTheServiceIsBound() {
		// The Phone is created but nothing is opened through it, so no screen has bound the
		// service when the detail starts.
		Mailbox.voice("0639123456", 5, true, null, 4);
		new Phone(System.out);
		Cursor c = VVMApplication.getContext().getContentResolver().query(VVMProvider.Messages.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		// The Message is built from the provider's first row and passed under the same MESSAGE_OBJ
		// extra that a list tap uses.
		Intent intent = new Intent(VVMApplication.getContext(), MessageDetailActivity.class).putExtra("MESSAGE_OBJ", Message.fromCursor(c));
		c.close();
		// The activity is built on its own rather than inside a Navigation, as a notification
		// would start it.
		ActivityController<MessageDetailActivity> detail = Robolectric.buildActivity(MessageDetailActivity.class, intent);
		detail.create().start().resume();
		assertEquals("New message", ((TextView) detail.get().findViewById(R.id.title_text)).getText().toString());
		// A null service shows that create, start and resume neither bound it nor needed it to
		// show the title.
		assertEquals(null, VVMApplication.getIService());
		detail.pause().stop().destroy();
		assertTrue(detail.get().isDestroyed());
	}

	@Test
	public void aStopOrAnInterruptionDuringTheDelayStartsNothing() throws Exception {
		long voice = Mailbox.voice("0639123456", 5, true, null, 4);
		Phone phone = new Phone(System.out);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		MessageDetailActivity detail = open(phone, nav, 0, 0);
		MediaBar bar = detail.findViewById(R.id.msg_detail_media_panel);
		ToggleButton play = detail.findViewById(R.id.media_bar_play_pause_btn);
		SeekBar seek = detail.findViewById(R.id.media_bar_seek_bar);

		// play unchecked during the delay: a later seek leaves it unchecked
		play.performClick();
		play.performClick();
		// A user seek to 500 during the delay must not turn play back on. The 3500 ms run goes
		// past the delay.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		phone.run(3500);
		assertEquals(false, play.isChecked());
		// a call comes in during the delay: nothing plays once it has passed
		play.performClick();
		// Here pauseAndDisable stands in for the incoming call. After the delay the controller is
		// still IDLE and STATUS is still 1, because the message is only marked read once playback
		// starts.
		bar.pauseAndDisable();
		phone.run(3500);
		assertEquals(MediaController.State.IDLE, bar.getMediaController().getState());
		assertEquals("1", Mailbox.column(voice, "STATUS"));
	}
}
