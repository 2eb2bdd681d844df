/*
 * A lazily created singleton that reports on the currently active network. Each query calls
 * getActiveNetworkInfo again and stores the result in mInfo, so answers reflect the moment of the
 * call. When there is no active network, the queries return false or "UNKNOWN".
 */
package com.dormeren.common.android.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormeren.vvmclient.android.tools.VVMApplication;

public final class NetworkStatus {

    private static NetworkStatus mInstance = null;
	/**
	 * Resolved when the single instance is built, so VVMApplication's context must exist before
	 * the first get().
	 */
	private final ConnectivityManager mManager = (ConnectivityManager)VVMApplication.getContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	private NetworkInfo mInfo;

	/**
	 * Constants for bearer kind strings
	 */
	private static final String BEARER_UNKNOWN = "UNKNOWN";
	private static final String TYPE_WIFI = "WIFI";

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static NetworkStatus get() {
		if (mInstance == null)
			mInstance = new NetworkStatus();

		return mInstance;
	}

	public boolean isConnected()
	{
        mInfo = mManager.getActiveNetworkInfo();
        return mInfo != null && mInfo.isConnected();
    }

    public boolean isRoaming()
    {
        mInfo = mManager.getActiveNetworkInfo();
        return mInfo != null && mInfo.isRoaming();
    }

    public boolean isWifi()
    {
        mInfo = mManager.getActiveNetworkInfo();
        // A case-sensitive match, unlike the equalsIgnoreCase check in getBearerString.
        return mInfo != null && TYPE_WIFI.equals(mInfo.getTypeName());
    }

    public String getBearerString()
    {
        mInfo = mManager.getActiveNetworkInfo();
        String bearer = null;

        if (mInfo == null)
        {
            bearer = BEARER_UNKNOWN;
        } else
        {
            // Use the type name on Wi-Fi, the subtype name otherwise
            bearer = mInfo.getTypeName();

            // Wi-Fi reports its type name, while any other network reports its subtype name
            // instead.
            if (!TYPE_WIFI.equalsIgnoreCase(bearer))
            {
                bearer = mInfo.getSubtypeName();
            }
        }

        return bearer;
    }

    private NetworkStatus() {
    }
}
