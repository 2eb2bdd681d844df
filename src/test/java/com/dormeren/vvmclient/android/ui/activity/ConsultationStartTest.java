/*
 * Checks that starting the app from its launcher intent with an "activity" extra of "consultation"
 * opens a message's detail straight away, instead of the message lists. Two voice messages are
 * seeded first, and the key of the opened message tells which one was chosen. Finishing the detail
 * must then land on Navigation.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.Mailbox;

/** Job 7: started with activity=consultation, the app opens the new voice message at once. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationStartTest {

	@Test
	public void consultationExtraOpensTheNewVoiceMessage() {
		// a phone past its first use: the version is stored and the platform said READY
		Application.synchronizeStoredVersionCode();
		// Together with the stored version code, a READY provisioning status makes the start skip
		// the activation screens.
		VVMApplication.getServiceConfiguration().setParameter(SubscribingStatus.PROVISIONING_STATUS, "READY");
		Mailbox.voice("0639555777", 90, false, null, 3);
		// This second message's key is the one the opened detail must carry.
		long unread = Mailbox.voice("0639123456", 5, true, null, 4);
		Phone phone = new Phone(System.out);
		// The package manager's launch intent is the same entry a home-screen tap uses; only the
		// extra is added.
		Intent launch = phone.app().getPackageManager().getLaunchIntentForPackage(phone.app().getPackageName());
		phone.open(launch.putExtra("activity", "consultation"));
		// Two seconds let the start-up chain run through to the detail screen.
		phone.run(2000);

		MessageDetailActivity detail = (MessageDetailActivity) phone.top();
		assertEquals(unread, ((Message) detail.getIntent().getSerializableExtra("MESSAGE_OBJ")).getKey());
		assertEquals("New message", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
		// back from it lands on the message lists
		detail.finish();
		phone.run(300);
		// Navigation was started underneath the detail, so it is on top once the detail finishes.
		assertEquals(Navigation.class, phone.top().getClass());
	}
}
