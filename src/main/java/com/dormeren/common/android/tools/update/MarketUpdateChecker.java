/*
 * Asks Android Market for the latest version code of this app, authenticating with the first
 * Google account on the device. It reports through the manager when that version is newer than the
 * installed one. Fetching tokens and flushing the session both block, and every failure is
 * swallowed after a debug log.
 */
package com.dormeren.common.android.tools.update;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;
import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

class MarketUpdateChecker implements MarketUpdateManager.UpdateChecker {

	private static final String	TAG			= Application.getApplicationTag() + "-"
													+ MarketUpdateChecker.class.getName();

	/**
	 * Market package id, read once from the operator_application_android_market_id string
	 * resource.
	 */
	private final String		mMarketAppId;

	public MarketUpdateChecker() {
		mMarketAppId = VVMApplication.getContext().getString(
				R.string.operator_application_android_market_id);
	}

	@Override
	public void check(final MarketUpdateManager manager) {
		final AccountManager accountManager = AccountManager.get(VVMApplication.getContext());

		final Account[] accounts = accountManager.getAccountsByType("com.google");

		// With no Google account on the device, the check does nothing.
		if (0 < accounts.length) {

			final Account account = accounts[0];
			try {
				// Acquire an auth token.
				String authoToken = accountManager.getAuthToken(account, "android",
						true, null, null).getResult().get("authtoken").toString();

				// The first token may be a cached, expired one, so invalidating it and asking
				// again forces a fresh token. getResult blocks until the account manager answers.
				accountManager.invalidateAuthToken(account.type, authoToken);
				authoToken = accountManager.getAuthToken(account, "android", true, null,
						null).getResult().get("authtoken").toString();

				final MarketSession session = new MarketSession();
				session.setAuthSubToken(authoToken);

				final Market.AppsRequest appsRequest = Market.AppsRequest.newBuilder().setAppId(mMarketAppId)
						.build();

				session.append(appsRequest, new MarketSession.Callback<Market.AppsResponse>() {
					@Override
					public void onResult(Market.ResponseContext context, Market.AppsResponse response) {
						// Only the first app in the response is read. It is compared only with the
						// installed version code, since the market gives no major or minor
						// numbers.
						final int versionServer = response.getApp(0).getVersionCode();
						if (versionServer > Application.getVersionCode()) {
							// UpdateInfos is an inner class, so it is created through the manager
							// instance. No package Uri is set here; the info carries only text and
							// version code.
							final UpdateManager.UpdateInfos infos = manager.new UpdateInfos();

							// Market update cannot distinguish major or minor updates
							infos.mMajorUpdate = false;
							infos.mMinorUpdate = false;

							// It is at least an update (major or minor)...
							infos.mUpdate = true;

							// Give server version code
							infos.mUpdateVersionCode = versionServer;

							// Give operator update text...
							infos.mUpdateText = VVMApplication.getContext().getString(
									R.string.operator_update_text);

							manager.onUpdateAvailable(infos);
						}
					}
				});

				// Make the request
				session.flush();
			}
			catch (final Exception e) {
				if (Application.DEBUG)
					Log.d(TAG, "Exception when trying to contact android market: "
							+ e.getLocalizedMessage());
			}

		}
	}

}
