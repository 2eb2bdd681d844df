/*
 * Builds a user-agent string by joining a fixed leading token, the app name, the version name, the
 * device model, the Android release and a coarse bearer label, separated by '/'. The bearer comes
 * from the active network: WIFI, 3G for HSDPA, HSPA, HSUPA or UMTS, 2G for EDGE or GPRS, and
 * UNKNOWN for any other subtype or when there is no network.
 */
package com.dormeren.common.android.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class UserAgent {
	
	private static final String BEARER_3G = "3G";
	private static final String BEARER_2G = "2G";
	private static final String BEARER_WIFI = "WIFI";
	private static final String BEARER_UNKNOWN = "UNKNOWN";
	
	public static String getUAString() {
		
		// The result has the shape token/name/version/model/release/bearer, for example ending in
		// "/3G" on a UMTS connection.
		return new StringSepBuilder('/', "ACME")
			.append(Application.getName())
			.append(Application.getVersionName())
			.append(Build.MODEL)
			.append(Build.VERSION.RELEASE)
			.append(getBearerString())
			.toString();
	}

    private static String getBearerString()
    {
        ConnectivityManager manager = (ConnectivityManager) VVMApplication.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        String bearer = "";

        if (info == null)
        {
            bearer = BEARER_UNKNOWN;
        }
        else
        {
            // Wi-Fi if so, otherwise map the mobile network subtype to 2G or 3G
            if (BEARER_WIFI.equalsIgnoreCase(info.getTypeName()))
            {
                bearer = BEARER_WIFI;
            }
            else
            {
                // The subtype is read only when the connection is not Wi-Fi. Mobile subtypes not
                // listed, including newer ones, fall through to UNKNOWN.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        bearer = BEARER_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        bearer = BEARER_2G;
                        break;
                    default:
                        bearer = BEARER_UNKNOWN;
                }
            }
        }

        return bearer;
    }
	
	/**
	 * Writes the separator before each appended piece and never after the starter, so the result
	 * has no leading or trailing separator. A null piece is appended as the text "null".
	 */
	private static class StringSepBuilder {
		
		private final StringBuilder mBuilder;
		private final char mSeparator;
		
		public StringSepBuilder(final char separator, final String starter) {
			mSeparator = separator;
			mBuilder = new StringBuilder(starter);
		}
		
		public StringSepBuilder append(final String str) {
			mBuilder.append(mSeparator).append(str);
			return this;
		}
		
		@Override
		public String toString() {
			return mBuilder.toString();
		}
	}
}
