/*
 * Checks how message list rows render for a mix of voice messages and missed calls, first grouped
 * by sender and then one row per message after the grouping preference is turned off. The helpers
 * text, photo and tab are shared with the other screen tests: tab switches a Navigation to a tab
 * and returns the new MessageList's view, and photo makes contact picture bytes. The test seeds
 * rows and a contact, moves one message's LIFETIME forward through the provider, opens the
 * navigation and reads the texts and marker visibilities from the first child views. The default
 * time zone is swapped for the last part and restored in a finally block.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.PhoneContacts;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Job 2: the rows of a message list, grouped by sender or one per message as the setting says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MessageListTest {

	/**
	 * The cast throws if the id is missing from the row or is not a TextView.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns a 48 by 48 single-colour picture as PNG bytes. PNG is lossless, so the quality
	 * argument 100 has no effect.
	 */
	static byte[] photo() {
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(255, 112, 67));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Opens the given tab of a new Navigation and returns its list. */
	static ExpandableListView tab(Phone phone, Navigation nav, int index) {
		((ViewGroup) nav.findViewById(R.id.navigation_bar)).getChildAt(index).performClick();
		// The 300 ms run lets the tab's activity start. The cast below assumes every tab hosts a
		// MessageList.
		phone.run(300);
		return ((MessageList) nav.getLocalActivityManager().getCurrentActivity()).getExpandableListView();
	}

	@Test
	public void rowsShowSenderTypeDateDurationAndMarkers() throws Exception {
		// This overload adds the contact without a mail address.
		PhoneContacts.install().add("Alice Martin", "0639123456", CommonDataKinds.Phone.TYPE_MOBILE, photo());
		Mailbox.voice("0639123456", 5, true, null, 4);
		Mailbox.voice("0639123456", 9, true, null, 6);
		Mailbox.missedCall("anonymous", 20);
		long soon = Mailbox.voice("0639555777", 60, false, null, 3);
		// Five messages are seeded, but tab 0 shows 3 groups: the two from the same number merge
		// into one row, and the one tagged favorites does not appear in that tab.
		Mailbox.voice("0639444111", 120, false, "favorites", 7);
		ContentValues expiring = new ContentValues();
		// LIFETIME is set one hour (3600000 ms) ahead, close enough for the soon-deleted marker to
		// show on that row.
		expiring.put("LIFETIME", System.currentTimeMillis() + 3600000L);
		Phone phone = new Phone(System.out);
		phone.app().getContentResolver().update(VVMProvider.Messages.CONTENT_URI, expiring, "_id = " + soon, null);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		ExpandableListView list = tab(phone, nav, 0);

		// grouping on: one row per sender, newest first
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// The rows are ordered newest first, following the second argument given to each seeded
		// message (5, 20, 60).
		View alice = list.getChildAt(0), anonymous = list.getChildAt(1), other = list.getChildAt(2);
		assertEquals("Alice Martin", text(alice, R.id.messagelist_item_sender_txt));
		assertEquals(" - Mobile", text(alice, R.id.messagelist_item_phonetype_txt));
		assertEquals("2 voice messages, all new", text(alice, R.id.messagelist_item_summary_txt));
		assertTrue(text(alice, R.id.messagelist_item_date_txt).startsWith("Today"));
		assertEquals(View.VISIBLE, alice.findViewById(R.id.messagelist_item_indicator).getVisibility());
		assertEquals("Unknown caller", text(anonymous, R.id.messagelist_item_sender_txt));
		assertEquals("1 missed call, all new", text(anonymous, R.id.messagelist_item_summary_txt));
		// Only the tail of the number is compared, after removing spaces, so any spacing or prefix
		// the formatter adds does not matter.
		assertTrue(text(other, R.id.messagelist_item_sender_txt).replace(" ", "").endsWith("639555777"));
		// A single message's summary is its duration: the message seeded with 3 reads 0:03.
		assertEquals("0:03", text(other, R.id.messagelist_item_summary_txt));
		assertEquals(View.VISIBLE, other.findViewById(R.id.messagelist_item_soon_deleted_indicator).getVisibility());

		// the sender's group expands into its messages
		list.performItemClick(alice, 0, list.getItemIdAtPosition(0));
		phone.run(300);
		assertTrue(list.isGroupExpanded(0));
		// The group's first child is at view index 1. It shows 0:04, the message seeded with 4
		// rather than 6.
		assertEquals("Voice message, 0:04", text(list.getChildAt(1), R.id.messagelist_item_message_info_txt));
		StartApp.save(nav, "target/messagelist.png");

		// favourites carry their marker
		ExpandableListView favorites = tab(phone, nav, 3);
		assertEquals(View.VISIBLE, favorites.getChildAt(0).findViewById(R.id.messagelist_item_indicator).getVisibility());

		// grouping off (as the settings screen stores it): one row per message; in a zone half an hour
		// off UTC its duration reads the same
		phone.app().getSharedPreferences(Configuration.PREFERENCES_NAME, 0).edit()
				.putBoolean(phone.app().getString(R.string.settings_key_group_messages), false).commit();
		// The default zone is global to the JVM, so it is restored in finally even if an assertion
		// fails, keeping it from leaking into later tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			ExpandableListView rows = tab(phone, nav, 0);
			// Ungrouped, the four messages shown in this tab each get a row: the sender's two, the
			// missed call and the soon-deleted one.
			assertEquals(4, rows.getExpandableListAdapter().getGroupCount());
			assertEquals("0:04", text(rows.getChildAt(0), R.id.messagelist_item_summary_txt));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
