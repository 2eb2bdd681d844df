/*
 * Drives the activation-SMS screen that a fresh install opens, under Robolectric, against stub
 * classes for the voicemail platform, the activation gateway and the SMS network. The submit
 * helper types a number, presses validate and returns the text of any alert the screen raised. It
 * clears the shadow dialog record each time, so the next call sees only its own dialog. One test
 * checks that rejected numbers never reach the gateway and that an accepted one is posted and
 * moves the app on to the start-up flow. The other checks that cancel closes the app.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.start.StartApp;
import com.dormeren.stubs.ActivationGateway;
import com.dormeren.stubs.SmsNetwork;
import com.dormeren.stubs.VoicemailPlatform;
import com.dormeren.stubs.host.Phone;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** The activation-SMS screen a fresh install opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ActivationSmsTest {

	private final Phone phone = new Phone(System.out);

	/**
	 * A null result means no alert was shown, which the test reads as the number being accepted.
	 */
	private String submit(String number) {
		((EditText) phone.top().findViewById(R.id.number_user_edit_text)).setText(number);
		phone.top().findViewById(R.id.wizard_validate).performClick();
		phone.run(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String msg = dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		if (dialog != null) dialog.dismiss();
		// Without the reset, getLatestAlertDialog would hand the previous call's dialog to the
		// next submit.
		ShadowAlertDialog.reset();
		return msg;
	}

	@Test
	public void numberIsPostedToTheGatewayAndTheScreenCloses() throws Exception {
		try (VoicemailPlatform platform = new VoicemailPlatform("//VVM", "12345", "0692123456", "secret", "1234");
				ActivationGateway gateway = new ActivationGateway((number, on) -> platform.onClientSms(on ? "Activate" : "Deactivate"))) {
			// The platform starts in status 'P', so the later check for 'N' shows that the
			// gateway's Activate callback reached it.
			platform.setStatus('P');
			SmsNetwork sms = new SmsNetwork(VVMApplication.getContext(), platform);
			// Both regional gateway addresses point at the local gateway, so the post lands there
			// whichever one the app picks.
			VVMApplication.getServiceConfiguration().setParameter("vvg_address_ip_mayotte", gateway.url());
			VVMApplication.getServiceConfiguration().setParameter("vvg_address_ip_reunion", gateway.url());
			phone.launch();
			assertEquals(NUTSmsActivity.class, phone.top().getClass());
			StartApp.save(phone.top(), "target/activation_sms.png");
			String wrong = VVMApplication.getContext().getString(R.string.nut_sms_number_usr_wrong_empty);
			assertEquals(wrong, submit(""));
			assertEquals(wrong, submit("0123"));
			// Neither rejected number was posted; the gateway's request list is still empty.
			assertTrue(gateway.requests().isEmpty());

			// The number with a dash and parentheses is accepted, and the request below shows it
			// posted with its digits only.
			assertNull(submit("0692-12(3456)"));
			assertTrue(phone.waitFor(() -> phone.top() instanceof BootStrap, 10000));
			assertEquals("from=0692123456&key=Activate&text=ExampleCorp", gateway.requests().get(0));
			assertEquals('N', platform.status());
			// The start-up poll asks the platform for the status by SMS: a new user goes to the wizard.
			assertTrue(phone.waitFor(() -> sms.pumpFromApp() >= 0 && phone.top() instanceof NUT, 20000));
		}
	}

	@Test
	public void cancelEndsTheApp() {
		// No gateway or platform is set up here: cancelling from the first screen should leave no
		// activity on top.
		phone.launch();
		phone.top().findViewById(R.id.wizard_cancel).performClick();
		phone.run(200);
		assertNull(phone.top());
	}
}
