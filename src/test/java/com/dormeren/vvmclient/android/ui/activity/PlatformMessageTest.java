/*
 * Runs the app end to end against stub services: the platform's status SMS, delivered through the
 * SMS network, provisions the phone, a deposited voicemail is synced into the provider, and the
 * app is launched onto its message list. Both tests begin with deposited, which also records the
 * Navigation in nav. open relies on that field to reach the detail screen, so it must run after
 * deposited. The phone, platform and network fields are shared by all helpers, and stop closes the
 * platform after each test.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.stubs.SmsNetwork;
import com.dormeren.stubs.VoicemailPlatform;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** End to end: a voicemail deposited on the platform reaches the list; its text is asked for and shown. */
@RunWith(RobolectricTestRunner.class)
public class PlatformMessageTest {

	final Phone phone = new Phone(System.out);
	final VoicemailPlatform platform = new VoicemailPlatform("//VVM", "12345", "0639123456", "secret", "1234");
	/**
	 * Binds the SMS network to the phone's app and to the platform; deliver hands one platform SMS
	 * to the app.
	 */
	final SmsNetwork network = new SmsNetwork(phone.app(), platform);
	Navigation nav;

	public PlatformMessageTest() throws Exception {
	}

	@After
	public void stop() throws Exception {
		platform.close();
	}

	/** The platform provisions the phone and deposits a voicemail (with its text, if any); the app starts on its list. */
	ExpandableListView deposited(String text) throws Exception {
		network.deliver(platform.statusSms());
		assertTrue(phone.waitFor(() -> SubscribingStatus.ProvisioningStatus.READY
				== SubscribingStatus.get().getCurrentLocalStatus(), 5000));
		// Stores the current version code, as StartChecksTest.start does for a returning user,
		// before the launch below expects Navigation on top.
		Application.synchronizeStoredVersionCode();
		network.deliver(platform.depositVoicemail("0639777888", 4, Mailbox.amr(4), text));
		assertTrue(phone.waitFor(() -> VVMProvider.hasMessages(), 10000));

		phone.launch();
		phone.run(1500);
		// The cast fails if start-up left another activity on top, which is why the launch is
		// given 1500 ms first.
		nav = (Navigation) phone.top();
		return ((MessageList) nav.getLocalActivityManager().getCurrentActivity()).getExpandableListView();
	}

	/** Opens the list's first message. */
	MessageDetailActivity open(ExpandableListView list) {
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		phone.run(300);
		return (MessageDetailActivity) nav.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void depositedVoicemailIsListedAndItsTextShown() throws Exception {
		ExpandableListView list = deposited(null);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		MessageDetailActivity detail = open(list);

		detail.findViewById(R.id.msg_detail_v2t).performClick();
		TextView text = (TextView) detail.findViewById(R.id.msg_v2t_text);
		// the platform tells the phone by SMS once the text is in the message; the sync brings it
		assertTrue(phone.waitFor(() -> {
			// Each poll drains the platform's outbox into the app, so the SMS the platform sends
			// once the text is ready reaches the phone; without this loop the text view would stay
			// hidden until the timeout.
			for (String sms : platform.takeOutbox()) {
				network.deliver(sms);
			}
			return View.VISIBLE == text.getVisibility();
		}, 15000));
		assertTrue(text.getText().length() > 0);
	}

	/** Under automatic transcription (vtc=A) the deposit's text shows in the list and in the detail. */
	@Test
	public void automaticTextIsShownInListAndDetail() throws Exception {
		// Set before deposited, so the deposit already carries its text; the detail is then opened
		// without pressing the text button.
		platform.setVtc("A");
		ExpandableListView list = deposited("Call me at six");
		assertEquals("Call me at six", ((TextView) list.getChildAt(0).findViewById(R.id.messagelist_item_text)).getText().toString());
		assertEquals("Call me at six", ((TextView) open(list).findViewById(R.id.msg_v2t_text)).getText().toString());
	}
}
