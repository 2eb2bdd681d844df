/*
 * Checks which message actions MessageActionPolicyResolver allows for stored messages. The
 * messages differ by type, tag, expiry and whether the sender is a known contact, and the test
 * also checks how turning off the trash setting changes the result. Each message is read back from
 * the provider into a Message and its allowed actions are resolved. Their ids are then turned back
 * into readable names through the R.id fields, so the assertions compare ordered lists of names.
 */
package com.dormeren.vvmclient.android.ui.actions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.stubs.PhoneContacts;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Which message actions apply to which message (actions_setup with the operator's tabs loaded). */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

	/**
	 * Names of R.id fields without their action_ prefix, as actions() yields them.
	 */
	static final String CALL = "callback", SMS = "send_sms", MAIL = "send_mail", DELETE = "delete",
			TRASH = "move_to_trash", UNTRASH = "remove_from_trash", FAV = "move_to_favorites",
			UNFAV = "remove_from_favorites", ADD = "add_new_contact", EDIT = "edit_contact";

	static List<String> actions(long id) throws Exception {
		// All columns are projected so Message.fromCursor has every field it reads.
		Cursor c = VVMApplication.getContext().getContentResolver().query(VVMProvider.Messages.CONTENT_URI, null,
				"_id = " + id, null, null);
		c.moveToFirst();
		Message message = Message.fromCursor(c);
		c.close();
		List<String> names = new ArrayList<String>();
		for (MessageAction action : new MessageActionPolicyResolver(VVMApplication.getContext(), message)
				.getAllowedActions()) {
			// Each allowed action id is matched against every R.id field starting with action_,
			// and substring(7) drops that seven-character prefix, so action_callback becomes
			// callback.
			for (java.lang.reflect.Field f : R.id.class.getFields()) {
				if (f.getName().startsWith("action_") && f.getInt(null) == action.getId()) {
					names.add(f.getName().substring(7));
				}
			}
		}
		return names;
	}

	@Test
	public void actionsFollowTypeTagExpiryContactAndTrashSetting() throws Exception {
		// Loads the operator's tab setup first, since the allowed actions are checked with it in
		// place.
		TabSetupLoader.getInstance();
		// A phone contact with the second message's number makes that message offer edit_contact
		// instead of add_new_contact.
		PhoneContacts.install().add("Alice Martin", "0639123456", CommonDataKinds.Phone.TYPE_MOBILE, null);
		long voice = Mailbox.voice("0639555777", 5, true, null, 4);
		long known = Mailbox.voice("0639123456", 6, false, null, 4);
		long missed = Mailbox.missedCall("0639555777", 7);
		long trashed = Mailbox.voice("0639555777", 8, true, "trash", 4);
		long favorite = Mailbox.voice("0639555777", 9, false, "favorites", 4);
		// Starts like the favourite but is then expired by setting its LIFETIME a second in the
		// past; it then offers delete and neither trash nor favourite actions.
		long expired = Mailbox.voice("0639555777", 10, false, "favorites", 4);
		ContentValues past = new ContentValues();
		past.put("LIFETIME", System.currentTimeMillis() - 1000);
		VVMApplication.getContext().getContentResolver().update(VVMProvider.Messages.CONTENT_URI, past,
				"_id = " + expired, null);

		// reply actions always; contact added or edited; trash and favourites by tag and type
		assertEquals(Arrays.asList(CALL, SMS, MAIL, TRASH, FAV, ADD), actions(voice));
		assertEquals(Arrays.asList(CALL, SMS, MAIL, TRASH, FAV, EDIT), actions(known));
		// A missed call gets delete instead of move to trash, and no favourite action.
		assertEquals(Arrays.asList(CALL, SMS, MAIL, DELETE, ADD), actions(missed));
		// A trashed message offers delete and the way back out of the trash.
		assertEquals(Arrays.asList(CALL, SMS, MAIL, DELETE, UNTRASH, ADD), actions(trashed));
		assertEquals(Arrays.asList(CALL, SMS, MAIL, TRASH, UNFAV, ADD), actions(favorite));
		assertEquals(Arrays.asList(CALL, SMS, MAIL, DELETE, ADD), actions(expired));

		// with the trash turned off in the settings, messages are deleted at once
		VVMApplication.getContext().getSharedPreferences(Configuration.PREFERENCES_NAME, 0).edit()
				.putBoolean(VVMApplication.getContext().getString(R.string.settings_key_enable_trash), false).commit();
		assertEquals(Arrays.asList(CALL, SMS, MAIL, DELETE, FAV, ADD), actions(voice));
	}
}
