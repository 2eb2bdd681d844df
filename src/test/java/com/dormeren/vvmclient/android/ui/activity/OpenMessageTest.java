/*
 * Checks what a tap on a list row does: on a voice message it opens the detail, which carries that
 * message's key in its MESSAGE_OBJ extra, and on a missed call it only sets the row's STATUS to 0
 * and leaves the list in place. The detail is closed with finish between the two taps, and the
 * list view is then fetched again from the current activity.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Job 3: a tap on a voice message opens its detail, a tap on a missed call marks it read. */
@RunWith(RobolectricTestRunner.class)
public class OpenMessageTest {

	@Test
	public void voiceOpensDetailMissedCallIsMarkedRead() {
		long voice = Mailbox.voice("0639123456", 5, true, null, 4);
		// The missed call is seeded older (30 against 5), so it is the second row.
		long missed = Mailbox.missedCall("0639555777", 30);
		Phone phone = new Phone(System.out);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		ExpandableListView list = MessageListTest.tab(phone, nav, 0);

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		phone.run(300);
		MessageDetailActivity detail = (MessageDetailActivity) nav.getLocalActivityManager().getCurrentActivity();
		assertEquals(voice, ((Message) detail.getIntent().getSerializableExtra("MESSAGE_OBJ")).getKey());

		// back to the list, where the missed call is the second row
		detail.finish();
		phone.run(300);
		// The list is looked up again because the detail's start and finish may have replaced the
		// hosted MessageList.
		list = ((MessageList) nav.getLocalActivityManager().getCurrentActivity()).getExpandableListView();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		phone.run(300);
		assertEquals("0", Mailbox.column(missed, "STATUS"));
		// A missed call opens nothing, so the list stays the current activity.
		assertEquals(MessageList.class, nav.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
