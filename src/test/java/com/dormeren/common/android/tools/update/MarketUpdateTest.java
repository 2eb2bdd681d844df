/*
 * Checks that MarketUpdateManager reports a newer market version. The GoogleAccounts shadow, plus
 * an account holding an auth token of type android, stand in for the phone's account.
 * MarketSession.publish sets the version code the stub market offers, and check starts a manager
 * and waits for its listener.
 */
package com.dormeren.common.android.tools.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccountManager;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.stubs.GoogleAccounts;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.gc.android.market.api.MarketSession;

/** Job 9: with a Google account, the market check reports a newer version code (the app is 1). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleAccounts.class)
public class MarketUpdateTest {

	static UpdateManager.UpdateInfos check() throws InterruptedException {
		AtomicReference<UpdateManager.UpdateInfos> found = new AtomicReference<UpdateManager.UpdateInfos>();
		// The listener stores what it is given, so null means nothing was reported.
		MarketUpdateManager manager = new MarketUpdateManager(found::set);
		manager.start();
		// Up to 50 rounds of running the main looper's queued work and then sleeping 20 ms, about
		// 1 s in all. The loop stops at the first report.
		for (int i = 0; i < 50 && null == found.get(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return found.get();
	}

	@Test
	public void newerMarketVersionIsReported() throws Exception {
		Account account = new Account("alice@example.org", "com.google");
		ShadowAccountManager accounts = shadowOf(AccountManager.get(VVMApplication.getContext()));
		accounts.addAccount(account);
		AccountManager.get(VVMApplication.getContext()).setAuthToken(account, "android", "token-1");
		String appId = VVMApplication.getContext().getString(R.string.operator_application_android_market_id);

		MarketSession.publish(appId, 1);
		// Version code 1 equals the app's, so nothing is reported and check returns null after all
		// 50 rounds.
		assertEquals(null, check());
		MarketSession.publish(appId, 5);
		UpdateManager.UpdateInfos infos = check();
		assertTrue(infos.isUpdate());
		// Code 5 comes back flagged as an update, with the operator_update_text resource as its
		// text.
		assertEquals(5, infos.getUpdateVersionCode());
		assertEquals(VVMApplication.getContext().getString(R.string.operator_update_text), infos.getUpdateText());
	}
}
