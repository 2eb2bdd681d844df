/*
 * Checks the Navigation screen's tab bar: the default tab, its title and list, the unread counters
 * on the bar buttons, and the refresh indicator driven by the service's sync callbacks. It also
 * checks the tab name toast, the service error dialog, and that the bar stops observing the
 * messages provider once the screen is finished. Changes are made straight through the content
 * resolver or the service object, and phone.run lets the observers and the UI catch up before each
 * assertion.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.CounterOverlayButton;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.Mailbox;
import com.dormeren.vvmclient.android.ui.NavigationBar;

/** Job 1: tabs, their lists and unread counts, the sync indicator, the tab name toast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class NavigationTest {

	/**
	 * Counts groups in whichever MessageList the navigation currently hosts, so it follows tab
	 * switches.
	 */
	static int rows(Navigation nav) {
		return ((MessageList) nav.getLocalActivityManager().getCurrentActivity()).getExpandableListView()
				.getExpandableListAdapter().getGroupCount();
	}

	@Test
	public void tabsShowTheirListsAndCounts() throws Exception {
		long first = Mailbox.voice("0639123456", 5, true, null, 4);
		Mailbox.voice("0639888999", 9, true, null, 6);
		Mailbox.voice("0639555777", 60, false, null, 3);
		// The four messages are two untagged unread, one untagged read and one unread in the
		// trash. The default tab lists 2, and the inbox and trash counters read 2 and 1.
		Mailbox.voice("0639555777", 90, true, "trash", 3);
		Phone phone = new Phone(System.out);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		phone.run(500);

		// the operator's default tab, its title and its list: the untagged unread messages
		assertEquals(R.id.tab_untagged_unread, nav.getCurrentTab().getId());
		MessageList list = (MessageList) nav.getLocalActivityManager().getCurrentActivity();
		assertEquals("Unread", ((TextView) list.findViewById(R.id.title_text)).getText().toString());
		assertEquals(2, rows(nav));

		View bar = nav.findViewById(R.id.navigation_bar);
		CounterOverlayButton inbox = (CounterOverlayButton) ((android.view.ViewGroup) bar).getChildAt(0);
		CounterOverlayButton trash = (CounterOverlayButton) ((android.view.ViewGroup) bar).getChildAt(4);
		assertEquals(2, inbox.getCount());
		assertEquals(1, trash.getCount());

		// the count follows a change in the provider
		ContentValues read = new ContentValues();
		read.put("STATUS", 0);
		// Setting STATUS to 0 through the provider, with no UI action, lowers both the counter and
		// the list from 2 to 1, which shows they observe the provider.
		nav.getContentResolver().update(VVMProvider.Messages.CONTENT_URI, read, "_id = " + first, null);
		phone.run(300);
		assertEquals(1, inbox.getCount());
		assertEquals(1, rows(nav));

		// the service's sync start and end turn the tab's indicator on and off
		VVMApplication.getService().onSyncStart();
		phone.run(100);
		assertEquals(View.VISIBLE, list.findViewById(R.id.refresh_progressbar).getVisibility());
		StartApp.save(nav, "target/navigation.png");
		VVMApplication.getService().onSyncEnd();
		phone.run(100);
		assertEquals(View.GONE, list.findViewById(R.id.refresh_progressbar).getVisibility());

		// another tab: its name is toasted and its own list shows
		trash.performClick();
		phone.run(300);
		assertEquals("Trash", ShadowToast.getTextOfLatestToast());
		assertEquals(R.id.tab_trash, nav.getCurrentTab().getId());
		assertEquals(1, rows(nav));
		assertEquals(true, trash.isSelected());

		// a service error shows in a dialog; one left with the back key does not hide the next
		VVMApplication.getService().onError("First error");
		phone.run(100);
		// The first dialog is dismissed with back. The second error must still open a new, showing
		// dialog with its own message.
		ShadowDialog.getLatestDialog().onBackPressed();
		phone.run(100);
		VVMApplication.getService().onError("Second error");
		phone.run(100);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals("Second error", shadowOf(error).getMessage().toString());

		// a closed screen's bar no longer follows the provider
		nav.finish();
		phone.run(300);
		// After finish, no observer left on the messages URI may be a nested class of
		// NavigationBar, which proves the bar unregistered its observer.
		for (ContentObserver observer : shadowOf(nav.getContentResolver()).getContentObservers(
				VVMProvider.Messages.CONTENT_URI)) {
			assertNotEquals(NavigationBar.class, observer.getClass().getEnclosingClass());
		}
	}
}
