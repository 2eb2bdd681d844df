package com.dormeren.vvmclient.android.service.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormeren.vvmclient.android.service.MainService;

/**
 * Classe de réception des informations de changement de statut du
 * téléphone lié à la connectivité réseau.
 * L'action réalisée à la réception de cette information est de
 * signaler au service cette information, afin que celui-ci réalise
 * les opérations nécessaires à l'ouverture des canaux de communication
 * avec le serveur si ceux-ci sont encore fermés.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {
    
    /**
     * Constante pour le champ d'information inclus dans l'Intent,
     * indiquant au Service que la connectivité réseau du Phone est OK.
     */
    public static final String NETWORK_CONNECTED = "NetworkStatusReceiver_Connected";
    
    
    @Override
    public void onReceive( Context context, Intent intent ) {
        // getActiveNetworkInfo returns null when no network is active, hence the null check below.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetInfo = connMgr.getActiveNetworkInfo();
        
        // On contrôle que la réception de l'information
        // signale bien une connectivité active.
        if ( mNetInfo != null && mNetInfo.isConnected() ) {
            // On créé l'Intent pour activer le service.
            Intent srvIntent = new Intent( context, MainService.class );
            // MainService reads this extra to tell a connectivity start from other starts. Only a
            // connected state sends it, so losing the network never starts the service.
            srvIntent.putExtra( NETWORK_CONNECTED , true );
            context.startService( srvIntent );
        }
    }
}
