/*
 * Checks the Navigation's options menu: its items, the About dialog, each tab's batch action with
 * its confirmation and count toast, and Settings opening the preferences. The menu helper prepares
 * a RoboMenu the way the framework does, titles renders each item with a disabled marker, and
 * select calls the same selection and close callbacks a real tap would. The second test shows the
 * navigation holding back a detail's finish only while the menu is really open, not while it is
 * merely prepared.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Job 6: the options menu (menu key): settings, user guide, about and the tab's batch action. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class OptionsMenuTest {

	/** The menu as the framework prepares it when the menu key is pressed. */
	static RoboMenu menu(Navigation nav) {
		// Only onPrepareOptionsMenu is called, so items the activity adds or enables there are
		// what the test sees.
		RoboMenu menu = new RoboMenu(nav);
		nav.onPrepareOptionsMenu(menu);
		return menu;
	}

	static List<String> titles(RoboMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			// Disabled items get the suffix " (disabled)", so one list comparison covers both the
			// title and the enabled state.
			titles.add(menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
		}
		return titles;
	}

	/**
	 * Selects every item whose title matches. It then always closes the menu as the framework does
	 * after a choice, even when no title matched.
	 */
	static void select(Phone phone, Navigation nav, RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				nav.onOptionsItemSelected(item);
			}
		}
		nav.onOptionsMenuClosed(menu);
	}

	@Test
	public void menuOffersScreensAndTheTabsBatchAction() throws Exception {
		long read1 = Mailbox.voice("0639123456", 50, false, null, 3);
		long read2 = Mailbox.voice("0639555777", 80, false, null, 3);
		// Two untagged read messages and one read message in the trash. Only the first two match
		// tab 2's delete-all-read filter.
		long trashed = Mailbox.voice("0639555777", 90, false, "trash", 3);
		Phone phone = new Phone(System.out);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		MessageListTest.tab(phone, nav, 2);

		// the menu key opens the options panel
		nav.openOptionsMenu();
		phone.run(100);
		// The last view added to WindowManagerGlobal's mViews field is taken to be the options
		// panel opened just before.
		List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		MessageActionsTest.save(windows.get(windows.size() - 1), "target/options_menu.png");
		nav.closeOptionsMenu();
		phone.run(100);
		RoboMenu menu = menu(nav);
		assertEquals(Arrays.asList("Settings", "User guide", "About", "Delete all read"), titles(menu));
		select(phone, nav, menu, "About");
		phone.run(100);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().contains("1.0 (build 1)"));
		about.dismiss();

		// the batch action asks first, then deletes what its filter matches and says how many
		select(phone, nav, menu(nav), "Delete all read");
		phone.run(100);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete all read messages?", shadowOf(confirm).getMessage().toString());
		MessageActionsTest.save(confirm, "target/menu_confirm.png");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(300);
		assertEquals("2 messages deleted", ShadowToast.getTextOfLatestToast());
		// The two deleted messages get SYNC 2 while the trashed one keeps 0, and the list drops to
		// 0 groups, so the toast's count of 2 matches the filter.
		assertEquals("2", Mailbox.column(read1, "SYNC"));
		assertEquals("2", Mailbox.column(read2, "SYNC"));
		assertEquals("0", Mailbox.column(trashed, "SYNC"));
		assertEquals(0, ((MessageList) nav.getLocalActivityManager().getCurrentActivity())
				.getExpandableListView().getExpandableListAdapter().getGroupCount());
		assertTrue(titles(menu(nav)).contains("Delete all read (disabled)"));
		// menu() only prepared the menu, so the close callback is called by hand to end that state
		// before the next tab.
		nav.onOptionsMenuClosed(null);

		// each tab has its own batch action, disabled when nothing matches
		MessageListTest.tab(phone, nav, 3);
		// Tab 3 has no favourites, so its action is shown but disabled.
		assertTrue(titles(menu(nav)).contains("Delete all favourites (disabled)"));
		nav.onOptionsMenuClosed(null);
		MessageListTest.tab(phone, nav, 4);
		menu = menu(nav);
		// Tab 4 holds the trashed message, so Empty trash is listed without the disabled marker.
		assertTrue(titles(menu).contains("Empty trash"));

		// settings opens the preferences
		select(phone, nav, menu, "Settings");
		assertEquals(Preferences.class.getName(),
				shadowOf(phone.app()).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlyAnOpenMenuHoldsTheDetailBack() throws Exception {
		Mailbox.voice("0639123456", 5, true, null, 4);
		Phone phone = new Phone(System.out);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		// a menu prepared but never opened, as on an invalidation, holds nothing back
		MessageDetailActivity detail = MessageDetailTest.open(phone, nav, 0, 0);
		// The menu is prepared but never opened, so the detail's finish below still goes through.
		menu(nav);
		detail.finish();
		phone.run(300);
		assertEquals(MessageList.class, nav.getLocalActivityManager().getCurrentActivity().getClass());

		// while the menu is open the detail stays, and it closes once the menu is closed
		detail = MessageDetailTest.open(phone, nav, 0, 0);
		// A real menu key press (down, then up) opens the panel, which puts the navigation into
		// its menu-open state.
		nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		phone.run(100);
		detail.finish();
		phone.run(300);
		// While the menu is open, finish leaves the detail current and not destroyed. Once the
		// menu closes, a new finish returns to the list.
		assertEquals(detail, nav.getLocalActivityManager().getCurrentActivity());
		assertEquals(false, detail.isDestroyed());
		nav.closeOptionsMenu();
		phone.run(100);
		detail.finish();
		phone.run(300);
		assertEquals(MessageList.class, nav.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
