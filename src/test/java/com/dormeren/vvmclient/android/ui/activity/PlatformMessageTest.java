package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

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

	@Test
	public void depositedVoicemailIsListedAndItsTextShown() throws Exception {
		Phone phone = new Phone(System.out);
		try (VoicemailPlatform platform = new VoicemailPlatform("//VVM", "12345", "0639123456", "secret", "1234")) {
			SmsNetwork network = new SmsNetwork(phone.app(), platform);
			network.deliver(platform.statusSms());
			assertTrue(phone.waitFor(() -> SubscribingStatus.ProvisioningStatus.READY
					== SubscribingStatus.get().getCurrentLocalStatus(), 5000));
			Application.synchronizeStoredVersionCode();
			network.deliver(platform.depositVoicemail("0639777888", 4, Mailbox.amr(4), null));
			assertTrue(phone.waitFor(() -> VVMProvider.hasMessages(), 10000));

			phone.launch();
			phone.run(1500);
			Navigation nav = (Navigation) phone.top();
			ExpandableListView list = ((MessageList) nav.getLocalActivityManager().getCurrentActivity())
					.getExpandableListView();
			assertEquals(1, list.getExpandableListAdapter().getGroupCount());
			list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			phone.run(300);
			MessageDetailActivity detail = (MessageDetailActivity) nav.getLocalActivityManager().getCurrentActivity();

			detail.findViewById(R.id.msg_detail_v2t).performClick();
			TextView text = (TextView) detail.findViewById(R.id.msg_v2t_text);
			// the platform tells the phone by SMS once the text is in the message; the sync brings it
			assertTrue(phone.waitFor(() -> {
				for (String sms : platform.takeOutbox()) {
					network.deliver(sms);
				}
				return View.VISIBLE == text.getVisibility();
			}, 15000));
			assertTrue(text.getText().length() > 0);
		}
	}

	/** Under automatic transcription (vtc=A) the deposit's text shows in the list and in the detail. */
	@Test
	public void automaticTextIsShownInListAndDetail() throws Exception {
		Phone phone = new Phone(System.out);
		try (VoicemailPlatform platform = new VoicemailPlatform("//VVM", "12345", "0639123456", "secret", "1234")) {
			platform.setVtc("A");
			SmsNetwork network = new SmsNetwork(phone.app(), platform);
			network.deliver(platform.statusSms());
			assertTrue(phone.waitFor(() -> SubscribingStatus.ProvisioningStatus.READY
					== SubscribingStatus.get().getCurrentLocalStatus(), 5000));
			Application.synchronizeStoredVersionCode();
			network.deliver(platform.depositVoicemail("0639777888", 4, Mailbox.amr(4), "Call me at six"));
			assertTrue(phone.waitFor(() -> VVMProvider.hasMessages(), 10000));

			phone.launch();
			phone.run(1500);
			Navigation nav = (Navigation) phone.top();
			ExpandableListView list = ((MessageList) nav.getLocalActivityManager().getCurrentActivity())
					.getExpandableListView();
			assertEquals("Call me at six", ((TextView) list.getChildAt(0).findViewById(R.id.messagelist_item_text)).getText().toString());
			list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			phone.run(300);
			MessageDetailActivity detail = (MessageDetailActivity) nav.getLocalActivityManager().getCurrentActivity();
			assertEquals("Call me at six", ((TextView) detail.findViewById(R.id.msg_v2t_text)).getText().toString());
		}
	}
}
