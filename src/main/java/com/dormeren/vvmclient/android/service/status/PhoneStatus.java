package com.dormeren.vvmclient.android.service.status;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Singleton that keeps the last known SIM serial and the expected operator code in the service
 * configuration.
 */
public final class PhoneStatus {
    /** SIM card operator code config parameter */
    private final static String OPERATOR_PARAM = "operator_numeric_name";
    
    /** SIM card identifier config parameter */
    private final static String SIM_PARAM = "sim_serial_number";
    
    private static PhoneStatus mInstance = null;
    
    
    /**
     * @return instance unique de la classe
     */
    public static synchronized PhoneStatus get() {
        if ( mInstance == null ) {
            mInstance = new PhoneStatus();
        }
        return mInstance;
    }
    
    /**
     * The fields below read VVMApplication's context when the instance is built, so the first
     * get() needs the application context to be available.
     */
    private PhoneStatus() {
    }
    
    /** Instance du gestionnaire du téléphone */
    private final TelephonyManager telephonyManager = ( (TelephonyManager) VVMApplication.getContext() .getSystemService( Context.TELEPHONY_SERVICE ) );
    
    /** Configuration du service */
    private final ServiceConfiguration serviceConfiguration = VVMApplication.getServiceConfiguration();
    
    
    /**
     * Cette méthode permet de connaître le statut du téléphone lié à la SIM.
     * Elle permet de savoir si la SIM a changé ou a été retirée depuis la dernière exécution du service, en consultant
     * la configuration du service.
     * @return true si la SIM est différente de la dernière connue ou absente, false sinon.
     */
    public synchronized boolean isNewSim() {
        boolean result = false;
        
        // In airplane mode the SIM cannot be read, so the check returns false instead of reporting
        // a change.
        int airplaneMode = Settings.System.getInt( VVMApplication.getContext().getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0 );
        // Si le téléphone est en mode Avion, on ne contrôle rien
        if ( airplaneMode == 1 ) {
            Log.i( VVMApplication.getApplicationTag(), "no check for SIM card change" );
        }
        // Si le téléphone est en marche, on contrôle la disponibilité de la SIM
        else {
            // Any state other than READY, including a locked SIM, also leaves the result false.
            if ( telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ) {
                // La SIM est détectée, il faut récupérer l'identifiant de celle-ci
                String newSim = telephonyManager.getSimSerialNumber();
                if ( newSim != null ) {
                    // L'indicateur n'a jamais été initialisé :
                    // c'est le premier lancement du service, on ne commence donc pas par invalider l'abonnement.
                    final String oldSim = serviceConfiguration.getParameter( SIM_PARAM );
                    // On the first run the serial is stored without flagging a change, so the
                    // existing subscription is not invalidated.
                    if ( "".equals( oldSim ) ) {
                        serviceConfiguration.setParameter( SIM_PARAM, newSim );
                    }
                    else {
                        // On contrôle à présent la SIM par rapport à la configuration
                        if ( !newSim.equals( oldSim ) ) {
                            serviceConfiguration.setParameter( SIM_PARAM, newSim );
                            Application.setSimChanged( true );
                            result = true;
                        }
                    }
                }
                else {
                    // If no serial can be read while one is stored, the SIM counts as removed. The
                    // stored serial is cleared, so the removal is reported once, as a change is.
                    final String oldSim = serviceConfiguration.getParameter( SIM_PARAM );
                    if ( !"".equals( oldSim ) ) {
                        // SIM card was removed
                        serviceConfiguration.setParameter( SIM_PARAM, "" );
                        result = true;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Method used to check if the SIM is present or not
     * @return true if SIM appears to be present
     */
    public static boolean isSimPresent() {
        // Locked or not-ready SIM states count as present. Only ABSENT and UNKNOWN do not.
        final TelephonyManager telephonyManager = (TelephonyManager) VVMApplication.getContext().getSystemService( Context.TELEPHONY_SERVICE );
        final int simState = telephonyManager.getSimState();
        return ( simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN );
    }
    
    /**
     * Méthode utilisée pour contrôler que le téléphone est bien attaché
     * au réseau de l'opérateur diffuseur de la VVM
     * @return true si le téléphone est attaché au réseau de l'opérateur, false sinon
     */
    public boolean isOnOperatorNetwork() {
        boolean result = false;
        
        String operatorConf = serviceConfiguration.getParameter( OPERATOR_PARAM );
        // Si aucun opérateur n'a été spécifié le test rend vrai directement
        if ( "".equals( operatorConf ) ) {
            result = true;
        }
        else {
            // Récupération du numéro de l'opérateur relié à la SIM configurée
            String subscriberId = telephonyManager.getSubscriberId();
            if ( subscriberId != null ) {
                // The first five digits of the subscriber identity (country and network code, e.g.
                // "00101") are compared to the configured operator code. A null identity leaves
                // the result false.
                String networkOperator = telephonyManager.getSubscriberId().substring( 0, 5 );
                result = operatorConf.equals( networkOperator );
            }
        }
        return result;
    }
}
