/*
 * Checks, against the app's message provider under Robolectric, how stored messages become list
 * rows and how many rows each configured tab's filter and count filter select. Messages are put in
 * through Mailbox. They are then read back in one of two ways: through a MessageGroupCursor with a
 * given GroupSort, or by counting the rows a selection string matches. Each assertion compares a
 * worked expectation with what the provider, the group sorts and TabSetupLoader produce.
 */
package com.dormeren.vvmclient.android.storage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.Mailbox;
import com.dormeren.vvmclient.android.ui.MessageListItem;

/** Grouping and ordering of the lists, and what each tab's filter and count filter select. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

	static int count(String selection) {
		// Only the row count is read, so projecting _id alone is enough; the cursor is closed
		// before returning.
		Cursor c = VVMApplication.getContext().getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
				new String[] { "_id" }, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Each row as "sender x messages in the group". */
	static List<String> rows(GroupSort sort) {
		ContentResolver cr = VVMApplication.getContext().getContentResolver();
		MessageGroupCursor groups = new MessageGroupCursor(cr.query(VVMProvider.Messages.CONTENT_URI,
				MessageListItem.MESSAGE_QUERY_FIELDS, null, null, null), sort);
		List<String> rows = new ArrayList<String>();
		// Each step of the group cursor is one list row: the header message gives the sender and
		// getMessages the size of the group.
		while (groups.moveToNext()) {
			rows.add(groups.getCurrent().getHeaderMessage().getSender() + "x" + groups.getCurrent().getMessages().size());
		}
		groups.close();
		return rows;
	}

	@Test
	public void consecutiveMessagesOfASenderGroupNewestFirst() {
		// These are deposited 40, 30, 20 and 10 minutes ago, so newest first the order is A(10),
		// A(20), B(30), A(40). The chronological sort joins the two adjacent A messages into Ax2,
		// while the A from 40 minutes ago stays apart behind B. Without grouping, every message is
		// its own row.
		Mailbox.voice("A", 40, false, null, 3);
		Mailbox.voice("B", 30, false, null, 3);
		Mailbox.voice("A", 20, false, null, 3);
		Mailbox.voice("A", 10, false, null, 3);
		assertEquals(Arrays.asList("Ax2", "Bx1", "Ax1"), rows(new ChronologicGroupSort()));
		assertEquals(Arrays.asList("Ax1", "Ax1", "Bx1", "Ax1"), rows(new NoGroupSort()));
	}

	@Test
	public void tabFiltersAndCounts() {
		Mailbox.voice("A", 10, true, null, 3);
		Mailbox.voice("A", 11, false, null, 3);
		Mailbox.missedCall("B", 12);
		Mailbox.voice("C", 13, true, "favorites", 3);
		Mailbox.voice("D", 14, false, "trash", 3);
		// E and F are then given SYNC 2, and the expected numbers below count them in no tab. For
		// example, the inbox's three rows are A twice and the missed call from B, with two unread.
		long deleted = Mailbox.voice("E", 15, true, null, 3);
		long deletedTrash = Mailbox.voice("F", 16, true, "trash", 3);
		android.content.ContentValues gone = new android.content.ContentValues();
		gone.put("SYNC", 2);
		VVMApplication.getContext().getContentResolver().update(VVMProvider.Messages.CONTENT_URI, gone,
				"_id IN (" + deleted + "," + deletedTrash + ")", null);

		TabSetupLoader tabs = TabSetupLoader.getInstance();
		// the operator's tabs in order, the second shown first
		assertEquals(Arrays.asList(R.id.tab_inbox, R.id.tab_untagged_unread, R.id.tab_untagged_read, R.id.tab_favorites,
				R.id.tab_trash, R.id.tab_greeting, R.id.tab_settings), new ArrayList<Integer>(tabs.getTabInfos().keySet()));
		assertEquals(1, tabs.getDefaultTab());
		int[][] expected = { // tab, rows, unread count (-1: no count)
				{ R.id.tab_inbox, 3, 2 }, { R.id.tab_untagged_unread, 2, 2 }, { R.id.tab_untagged_read, 1, -1 },
				{ R.id.tab_favorites, 1, 1 }, { R.id.tab_trash, 1, 0 } };
		for (int[] e : expected) {
			TabSetupLoader.TabInfo tab = tabs.getTabInfos().get(e[0]);
			// Favourites select only C (unread, count 1) and trash only D, which is read, so its
			// unread count is 0; the untagged read tab has no count filter, checked as -1.
			assertEquals(e[1], count(tab.getFilter()));
			assertEquals(e[2], null == tab.getCountFilter() ? -1 : count(tab.getCountFilter()));
		}
	}
}
