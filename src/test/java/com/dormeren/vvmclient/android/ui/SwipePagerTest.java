/*
 * Drives a FlingPanel, filled by ContactPanel.Adapter over ungrouped stored messages with one
 * message a page, using synthetic touch gestures, and checks which message the visible page shows.
 * The helpers build the pager in a plain activity and simulate a horizontal swipe. They then run
 * the main looper so animations and posted work finish, and find the child page that is currently
 * visible. The tests cover paging forward and back at the list's ends, and pages being reused for
 * another message with different content and network state. They also cover the order of
 * panel-change and context-menu callbacks, including on an empty list.
 */
package com.dormeren.vvmclient.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.FlingPanel;
import com.dormeren.start.StartApp;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.storage.NoGroupSort;
import com.dormeren.vvmclient.android.storage.VVMProvider;

/** Job 10: the swipe pager shows one message a page and a fling brings the next one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SwipePagerTest {

	static String shownSender(FlingPanel panel) {
		// The shown page is the first child whose visibility is VISIBLE; null means no page is
		// showing.
		for (int i = 0; i < panel.getChildCount(); i++) {
			View page = panel.getChildAt(i);
			if (View.VISIBLE == page.getVisibility()) {
				return ((TextView) page.findViewById(R.id.contact_bar_sender_txt)).getText().toString();
			}
		}
		return null;
	}

	static void swipe(FlingPanel panel, float fromX, float toX) {
		// All events share the down time t, as the events of one gesture must.
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 600, 0));
		// Four moves at 10 ms steps each cover another fifth of the distance; from 300 to 40 they
		// land at 248, 196, 144 and 92. The up event at 40 follows after 50 ms.
		for (int i = 1; i <= 4; i++) {
			panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 5, 600, 0));
		}
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 600, 0));
		// Idling the main looper for 600 ms lets the page change finish before the caller checks
		// which page is visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The pager on the stored messages, in an activity of its own, showing the first. */
	static FlingPanel pager(Activity activity) {
		// No selection is passed, and NoGroupSort makes each message its own page.
		Cursor messages = activity.getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
				ContactPanel.MESSAGE_QUERY_FIELDS, null, null, null);
		FlingPanel panel = new FlingPanel(activity);
		activity.setContentView(panel);
		panel.setAdapter(new ContactPanel.Adapter(activity, new MessageGroupCursor(messages, new NoGroupSort())));
		panel.setCurrentPanel(0);
		// Idles so the first page is laid out and bound before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return panel;
	}

	static View shown(FlingPanel panel, int id) {
		for (int i = 0; i < panel.getChildCount(); i++) {
			View page = panel.getChildAt(i);
			if (View.VISIBLE == page.getVisibility()) {
				return page.findViewById(id);
			}
		}
		return null;
	}

	@Test
	public void flingShowsTheNextMessage() throws Exception {
		// Deposited 5 and 50 minutes ago, the newer message is expected on the first page.
		Mailbox.voice("0639111222", 5, true, null, 4);
		Mailbox.voice("0639333444", 50, false, null, 3);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlingPanel panel = pager(activity);

		assertEquals("0639111222", shownSender(panel));
		StartApp.save(activity, "target/pager.png");
		// Swiping right to left moves on to the next message; left to right goes back to the
		// previous one.
		swipe(panel, 300, 40);
		assertEquals("0639333444", shownSender(panel));
		// the end of the list: a further fling stays on the last message
		swipe(panel, 300, 40);
		assertEquals("0639333444", shownSender(panel));
		swipe(panel, 40, 300);
		assertEquals("0639111222", shownSender(panel));
	}

	/** Two pages take turns: a page keeps nothing of the message it showed before. */
	@Test
	public void aReusedPageShowsOnlyItsNewMessage() throws Exception {
		// The first message has no audio file, the second is a missed call, and the last two have
		// files. Because the network is removed before the pager is built, the first page shows
		// its info bar text.
		Mailbox.voice("0639111222", 5, true, null, 0);
		Mailbox.missedCall("0639222333", 10);
		Mailbox.voice("0639333444", 15, true, null, 3);
		Mailbox.voice("0639444555", 20, true, null, 3);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The active network is kept so it can be restored later, then cleared so the device
		// appears offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		FlingPanel panel = pager(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(View.VISIBLE, shown(panel, R.id.media_panel_info_bar_text).getVisibility());
		swipe(panel, 300, 40);
		// The missed call's page has call back disabled here; the same page, reused for the fourth
		// message, must have it enabled again.
		assertTrue(!shown(panel, R.id.action_bar_call_back_btn).isEnabled());

		// the first page, waiting for the network, now shows a message with its file
		swipe(panel, 300, 40);
		shadowOf(cm).setActiveNetworkInfo(online);
		// Two seconds let the shown page react to the network coming back. The third message's
		// file is already stored, so the media bar shows and the downloading bar stays hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, shown(panel, R.id.media_panel_media_bar).getVisibility());
		assertEquals(View.INVISIBLE, shown(panel, R.id.media_panel_downloading_bar).getVisibility());

		// the page that showed the missed call offers call back again
		swipe(panel, 300, 40);
		// This swipe lands on the fourth message, shown on the page that held the missed call
		// before.
		assertEquals("0639444555", shownSender(panel));
		assertTrue(shown(panel, R.id.action_bar_call_back_btn).isEnabled());
	}

	@Test
	public void listenersAndMenusGetTheShownPanel() throws Exception {
		Mailbox.voice("0639111222", 5, true, null, 4);
		Mailbox.voice("0639333444", 50, false, null, 3);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty cursor, from a selection no _id matches, and a full one holding the two
		// messages.
		Cursor none = activity.getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
				ContactPanel.MESSAGE_QUERY_FIELDS, "_id < 0", null, null);
		Cursor messages = activity.getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
				ContactPanel.MESSAGE_QUERY_FIELDS, null, null, null);
		FlingPanel panel = new FlingPanel(activity);
		activity.setContentView(panel);
		List<String> calls = new ArrayList<String>();
		// Records every callback in order, so the final list shows which index each one received.
		panel.setOnPanelChangeListener(new FlingPanel.OnPanelChangeListener() {
			public void onChangeStart(FlingPanel p, View a, View b, int index, boolean fromUser) {
				calls.add("start " + index);
			}

			public void onChanged(FlingPanel p, View v, int index, boolean fromUser) {
				calls.add("changed " + index);
			}

			public void onFirstPanel(FlingPanel p, View v, int index, boolean fromUser) {
				calls.add("first " + index);
			}
		});
		// Records the menu info's id; in the expected list it equals the index of the shown panel.
		panel.setOnCreateContextMenuListener((menu, v, info) -> calls.add("menu " + ((AdapterContextMenuInfo) info).id));

		// a fling before any panel is shown, on an empty list
		panel.setAdapter(new ContactPanel.Adapter(activity, new MessageGroupCursor(none, new NoGroupSort())));
		// The swipe on the empty list adds nothing to the recorded calls.
		swipe(panel, 300, 40);
		panel.setAdapter(new ContactPanel.Adapter(activity, new MessageGroupCursor(messages, new NoGroupSort())));
		// Showing panel 0 of the real list records first 0 and changed 0; moving to panel 1
		// records only changed 1.
		panel.setCurrentPanel(0);
		panel.showContextMenu();
		panel.setCurrentPanel(1);
		panel.showContextMenu();
		// the list empties: the empty panel fades in
		panel.setAdapter(new ContactPanel.Adapter(activity, new MessageGroupCursor(none, new NoGroupSort())));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(Arrays.asList("first 0", "changed 0", "menu 0", "changed 1", "menu 1", "start -1", "changed -1"),
				calls);
	}
}
