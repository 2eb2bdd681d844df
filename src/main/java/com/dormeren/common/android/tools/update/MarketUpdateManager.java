/*
 * Asks the market for a newer version: each checkForUpdates call runs a new MarketUpdateChecker on
 * this manager, and the listener is handed to UpdateManager.
 */
package com.dormeren.common.android.tools.update;

/**
 * Update manager asking the market for the application's latest version.
 */
public class MarketUpdateManager extends UpdateManager {

	interface UpdateChecker {
		void check(MarketUpdateManager manager);
	}

	public MarketUpdateManager(final OnUpdateAvailableListener listener) {
		super(listener);
	}

	@Override
	protected void checkForUpdates() {
		new MarketUpdateChecker().check(this);
	}
}
