/*
 * Stand-in for the market API's protocol model (com.gc.android.market.api.model.Market): only
 * the messages the update check uses.
 */
package com.gc.android.market.api.model;

import java.util.List;

public final class Market {

	public static final class ResponseContext {
	}

	public static final class App {
		private final int mVersionCode;

		App(int versionCode) {
			mVersionCode = versionCode;
		}

		public int getVersionCode() {
			return mVersionCode;
		}
	}

	public static final class AppsRequest {
		private final String mAppId;

		private AppsRequest(String appId) {
			mAppId = appId;
		}

		public String getAppId() {
			return mAppId;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String mAppId;

			public Builder setAppId(String appId) {
				mAppId = appId;
				return this;
			}

			public AppsRequest build() {
				return new AppsRequest(mAppId);
			}
		}
	}

	public static final class AppsResponse {
		private final List<Integer> mVersions;

		/**
		 * Built here straight from a list of version codes, whereas the library's generated
		 * protocol messages come from builders or parsing.
		 */
		public AppsResponse(List<Integer> versions) {
			mVersions = versions;
		}

		public App getApp(int index) {
			return new App(mVersions.get(index));
		}
	}
}
