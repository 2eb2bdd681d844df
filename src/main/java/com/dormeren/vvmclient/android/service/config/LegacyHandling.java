/*
 * Lazily created singleton that reports whether the service configuration switches on legacy
 * filtering.
 */
package com.dormeren.vvmclient.android.service.config;

import com.dormeren.vvmclient.android.tools.VVMApplication;

public final class LegacyHandling {
    private static LegacyHandling mInstance = null;

    public static synchronized LegacyHandling get() {
        if (mInstance == null) {
            mInstance = new LegacyHandling();
        }
        return mInstance;
    }

    private LegacyHandling() {
    }

    /**
     * True only for a "legacy_filtering" value of "true" in any letter case; an unset parameter
     * yields an empty string and so gives false.
     */
    public Boolean shouldFilter() {
        return VVMApplication.getServiceConfiguration()
                .getParameter("legacy_filtering").equalsIgnoreCase("true") ? true : false;
    }
}
