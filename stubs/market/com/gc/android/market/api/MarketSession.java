/*
 * Stand-in for the market API client (com.gc.android.market.api), which no registry serves.
 * It holds its own catalogue instead of calling the market: publish() sets an application's
 * version code, and flush() answers the queued requests from that catalogue.
 */
package com.gc.android.market.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.gc.android.market.api.model.Market;

public class MarketSession {

	public interface Callback<T> {
		void onResult(Market.ResponseContext context, T response);
	}

	private static final Map<String, Integer> sCatalogue = new HashMap<String, Integer>();

	private final List<Market.AppsRequest> mRequests = new ArrayList<Market.AppsRequest>();
	private final List<Callback<Market.AppsResponse>> mCallbacks = new ArrayList<Callback<Market.AppsResponse>>();
	private String mAuthToken;

	public static synchronized void publish(String appId, int versionCode) {
		sCatalogue.put(appId, versionCode);
	}

	public void setAuthSubToken(String token) {
		mAuthToken = token;
	}

	public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
		mRequests.add(request);
		mCallbacks.add(callback);
	}

	public void flush() {
		if (null == mAuthToken) {
			throw new IllegalStateException("not authenticated");
		}
		for (int i = 0; i < mRequests.size(); i++) {
			List<Integer> apps = new ArrayList<Integer>();
			synchronized (MarketSession.class) {
				Integer version = sCatalogue.get(mRequests.get(i).getAppId());
				if (null != version) {
					apps.add(version);
				}
			}
			mCallbacks.get(i).onResult(new Market.ResponseContext(), new Market.AppsResponse(apps));
		}
		mRequests.clear();
		mCallbacks.clear();
	}
}
