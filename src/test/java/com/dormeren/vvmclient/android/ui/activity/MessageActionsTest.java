/*
 * Checks the long-press menu on the voice message lists. It covers which actions are offered for
 * an unknown sender, a known contact, a trashed message and a favourite, and what each chosen
 * action does to the stored message, the list and the toast. Static helpers long-press a row, read
 * the menu's labels, choose an item by its label and save a dialog or view as a PNG. The tab
 * helper from MessageListTest switches Navigation's tab. The steps run in order on the same two
 * messages, each relying on where the previous step left them.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormeren.stubs.PhoneContacts;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Job 4: a long press opens the actions that apply to the row; each does its job and toasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MessageActionsTest {

	/** Long-presses a row and returns the context menu shown, as the dialog that lists it. */
	static AlertDialog longPress(Phone phone, ExpandableListView list, int row) {
		// Opens the row's context menu the way a long press does; it is shown as a dialog.
		list.showContextMenuForChild(list.getChildAt(row));
		phone.run(100);
		// The menu is taken to be the latest dialog shown, so the caller must not open another
		// before using it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		ListView view = menu.getListView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Each adapter item is read through toString, so the list compares against the menu's
			// visible labels.
			items.add(view.getAdapter().getItem(i).toString());
		}
		return items;
	}

	static void choose(AlertDialog menu, String item) {
		// Relies on the label being present; indexOf gives -1 otherwise.
		int index = items(menu).indexOf(item);
		menu.getListView().performItemClick(menu.getListView().getChildAt(index), index, index);
	}

	/** Saves a dialog's window to a PNG. */
	static void save(android.app.Dialog dialog, String path) throws Exception {
		save(dialog.getWindow().getDecorView(), path);
	}

	/** Saves a window's view to a PNG. */
	static void save(android.view.View decor, String path) throws Exception {
		// The bitmap takes the laid-out size of the view, so the dialog or window must already be
		// drawn.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void longPressOffersTheActionsThatApply() throws Exception {
		// The contact has the second message's number, which makes that row a known sender.
		PhoneContacts.install().add("Alice Martin", "0639123456", CommonDataKinds.Phone.TYPE_MOBILE, null);
		// This message is row 0 of the first tab, as the dial number checked below shows.
		long unknown = Mailbox.voice("0639555777", 5, true, null, 4);
		long alice = Mailbox.voice("0639123456", 30, false, null, 3);
		Phone phone = new Phone(System.out);
		Navigation nav = (Navigation) phone.open(Mailbox.navigation());
		ExpandableListView list = MessageListTest.tab(phone, nav, 0);

		// For an unknown sender, the menu offers "Add to contacts" rather than "Edit contact".
		AlertDialog menu = longPress(phone, list, 0);
		assertEquals(Arrays.asList("Call back", "Send SMS", "Send mail", "Move to trash", "Add to favourites",
				"Add to contacts"), items(menu));
		save(menu, "target/contextmenu.png");
		choose(menu, "Call back");
		// Call back starts a dial intent for the sender's number rather than placing the call.
		Intent dial = shadowOf(phone.app()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0639555777", dial.getDataString());
		phone.run(100);

		choose(longPress(phone, list, 0), "Move to trash");
		phone.run(300);
		assertEquals("Message moved to trash", ShadowToast.getTextOfLatestToast());
		// Trashing sets the TAG column to "trash" and takes the row out of this tab, leaving one
		// group.
		assertEquals("trash", Mailbox.column(unknown, "TAG"));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());

		// a known sender is edited, not added
		menu = longPress(phone, list, 0);
		// The known contact's row, now at 0, offers "Edit contact" in place of "Add to contacts".
		assertTrue(items(menu).contains("Edit contact"));
		assertTrue(!items(menu).contains("Add to contacts"));
		choose(menu, "Add to favourites");
		phone.run(300);
		assertEquals("Message added to favourites", ShadowToast.getTextOfLatestToast());
		// The favourite tag also takes the row out of the first tab, which is then empty.
		assertEquals("favorites", Mailbox.column(alice, "TAG"));
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());

		// in the trash: out of the trash, or deleted after the confirmation an unread message asks
		list = MessageListTest.tab(phone, nav, 4);
		menu = longPress(phone, list, 0);
		assertTrue(items(menu).containsAll(Arrays.asList("Move out of trash", "Delete")));
		choose(menu, "Delete");
		phone.run(100);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message being deleted is an unread one, so Delete first asks for confirmation.
		assertEquals("Delete this message for good?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(300);
		assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
		// After the deletion, the row's SYNC column reads "2" and its audio file is gone from
		// disk.
		assertEquals("2", Mailbox.column(unknown, "SYNC"));
		assertTrue(!new File(Mailbox.column(unknown, "FILE")).exists());
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());

		// a favourite comes back out of the favourites
		list = MessageListTest.tab(phone, nav, 3);
		choose(longPress(phone, list, 0), "Remove from favourites");
		phone.run(300);
		assertEquals("Message removed from favourites", ShadowToast.getTextOfLatestToast());
		// Removing it from the favourites clears the TAG column to null.
		assertEquals(null, Mailbox.column(alice, "TAG"));
	}
}
