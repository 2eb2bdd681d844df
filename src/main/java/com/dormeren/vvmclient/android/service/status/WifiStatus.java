/*
 * Singleton that, when the service parameter "disable_wifi" reads "true" in any case, switches
 * Wi-Fi off while it is the connected network so traffic goes over mobile data, and later switches
 * it back on. checkDisableWifi sets restart_wifi_later and restoreWifi reads and clears it, so
 * restoreWifi only re-enables Wi-Fi that checkDisableWifi turned off.
 */
package com.dormeren.vvmclient.android.service.status;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public final class WifiStatus {
    
    private static final String TAG = VVMApplication.getApplicationTag() + "-Wifi";
    
    private final WifiManager wifiManager = (WifiManager) VVMApplication.getContext().getSystemService( Context.WIFI_SERVICE );
    
    private static WifiStatus mInstance = null;
    
    
    /**
     * @return instance unique de la classe
     */
    public static synchronized WifiStatus get() {
        if ( mInstance == null ) {
            mInstance = new WifiStatus();
        }
        return mInstance;
    }
    
    /**
     * Read once when the singleton is built, so a later change of the parameter does not affect
     * this instance.
     */
    private final boolean disable_wifi = VVMApplication.getServiceConfiguration().getParameter( "disable_wifi" ).equalsIgnoreCase( "true" );
    
    private boolean restart_wifi_later = false;
    
    
    public void checkDisableWifi() {
        // if wifi is enabled
        if ( disable_wifi && wifiManager.isWifiEnabled() ) {
            if ( NetworkStatus.get().isWifi() && NetworkStatus.get().isConnected() ) {
                if ( Application.DEBUG ) {
                    Log.d( TAG, "disabling wifi" );
                }
                // Set before Wi-Fi is turned off, so restoreWifi turns it back on even if mobile
                // data never connects.
                restart_wifi_later = true;
                wifiManager.disconnect();
                wifiManager.setWifiEnabled( false );
                // wait a few seconds that mobile internet is up
                int mLoop = 0;
                // Polls at most five times, one second apart, about five seconds in all; an
                // interrupt only cuts that round short, and the method returns even if still
                // unconnected.
                while ( !NetworkStatus.get().isConnected() && mLoop < 5 ) {
                    try {
                        Thread.sleep( 1000 );
                    } catch ( InterruptedException e) {
                        Log.i( TAG, "Interrupted while disabling wifi" );
                    }
                    mLoop++;
                }
                if ( Application.DEBUG && ( NetworkStatus.get().isConnected() && !NetworkStatus.get().isWifi() ) ) {
                    Log.d( TAG, "disabling wifi" );
                }
            }
        }
    }
    
    
    public void restoreWifi() {
        if ( restart_wifi_later ) {
            wifiManager.setWifiEnabled( true );
            restart_wifi_later = false;
        }
    }
    
    /** Constructeur privé. */
    private WifiStatus() {
    }
    
}
