package com.dormeren.vvmclient.android.service.status;

import android.util.Log;

import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.sms.client.ClientSMSManager;
import com.dormeren.vvmclient.android.service.sms.client.ClientSms;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that keeps the Visual Voice Mail subscription status in the service configuration
 * under PROVISIONING_STATUS, stored as the enum constant's name.
 */
public final class SubscribingStatus {
    
    /** TAG de l'application */
    private static final String TAG = VVMApplication.getApplicationTag() + "-Subscribing status";
    
    /**
     * liste des paramètres
     * la valeur correspond à la valeur stockée dans la base de préférences.
     */
    public static final String PROVISIONING_STATUS = "provisioning_status";
    
    /**
     * Map contenant le mappage entre chaque statut possible et son nom stocké dans les préférences.
     */
    private static Map<String, ProvisioningStatus> sStatusParameters;
    
    /** Instance unique de la gestion de la souscription de la Visual Voice Mail */
    private static SubscribingStatus mInstance = null;
    
    
    /**
     * @return instance unique de la classe
     */
    public static synchronized SubscribingStatus get() {
        if ( mInstance == null ) {
            mInstance = new SubscribingStatus();
        }
        return mInstance;
    }
    
    /**
     * Etats possibles de la Visual Voice Mail.
     */
    public static enum ProvisioningStatus {
        NEW, READY, PROVISIONED, UNKNOWN, BLOCKED, LOCALLY_UNKNOWN_INITIAL, LOCALLY_UNKNOWN_AGAIN, LOCALLY_UNKNOWN_NOSIM
    }
    
    /**
     * Identifiant du statut stocké dans la configuration.
     * Si le statut stocké est vide ou inconnu, une mise à jour du statut est demandée au serveur.
     * @return Le statut actuel de la souscription : en cas de changement de SIM le statut prend le statut LOCALLY_UNKNOWN.
     */
    public synchronized ProvisioningStatus getCurrentStatus() {
        // This runs first so that a SIM change or removal rewrites the stored status before it is
        // read below.
        simChanged();
        // On vérifie qu'on est sur le réseau de l'opérateur et qu'une SIM est présente
        if ( PhoneStatus.get().isOnOperatorNetwork() && PhoneStatus.isSimPresent() ) {
            // On récupère l'état courant stocké en fichier de configuration
            String currentStatus = VVMApplication.getServiceConfiguration().getParameter( PROVISIONING_STATUS );
            // La valeur récupérée est elle connue ? si elle est vide par défaut il s'agit forcément d'une installation neuve
            if ( "".equals( currentStatus ) || "LOCALLY_UNKNOWN_INITIAL".equals( currentStatus ) || "LOCALLY_UNKNOWN_AGAIN".equals( currentStatus )
                    || "LOCALLY_UNKNOWN_NOSIM".equals( currentStatus ) || "UNKNOWN".equals( currentStatus ) ) {
                
                // On contacte les serveurs pour récupérer cet état.
                updateStatus();
                // The STATUS request is asynchronous. The value returned is the one stored before
                // the server answers, or LOCALLY_UNKNOWN_INITIAL when nothing was stored yet.
                if ( "".equals( currentStatus ) ) {
                    // Il n'y a pas de statut
                    return ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
                }
                else {
                    // On a un statut , il est converti à  la volée et renvoyé.
                    return sStatusParameters.get( currentStatus );
                }
            }
            else {
                // Si on a une valeur stockée, on la convertit à  la volée et on la renvoie.
                return sStatusParameters.get( currentStatus );
            }
        }
        else {
            // Off the operator network or without a SIM, nothing is read or requested, and UNKNOWN
            // is returned without being stored.
            return ProvisioningStatus.UNKNOWN;
        }
    }
    
    /**
     * Identifiant du statut stocké dans la configuration.
     * @return Le statut actuel de la souscription, il s'agit de la dernière valeur enregistrée.
     * Si aucun relevé précédent n'a été effectué, le statut renvoyé est LOCALLY_UNKNOWN_INITIAL.
     */
    public ProvisioningStatus getCurrentLocalStatus() {
        // On récupère l'état courant stocké en fichier de configuration
        String currentStatus = VVMApplication.getServiceConfiguration().getParameter( PROVISIONING_STATUS );
        // La valeur récupérée est elle connue ? si elle est vide par défaut il s'agit forcément d'une installation neuve
        if ( "".equals( currentStatus ) ) {
            // Il n'y a pas de statut connu : on renvoie un état inconnu.
            return ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
        }
        else {
            // La valeur renvoyée peut être "LOCALLY_UNKNOWN_NOSIM" alors qu'une
            // SIM est présente : on renvoie alors un statut INITIAL.
            if ( "LOCALLY_UNKNOWN_NOSIM".equals( currentStatus ) ) {
                // A stored NOSIM value is kept only while the SIM is still absent. Once a SIM is
                // back the status reads as INITIAL, though the stored value is left unchanged.
                if ( !PhoneStatus.isSimPresent() ) {
                    return sStatusParameters.get( currentStatus );
                }
                else {
                    return ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
                }
            }
            
            // Si on a une valeur stockée, on la convertit à la volée et on la renvoie.
            return sStatusParameters.get( currentStatus );
        }
    }
    
    /**
     * Indique si la souscription est active.
     * @return true si le statut local de la souscription est NEW ou READY, false sinon.
     */
    public synchronized boolean isActivated() {
        // This uses the local status only, so no SMS is sent. PROVISIONED and BLOCKED count as not
        // activated.
        ProvisioningStatus status = getCurrentLocalStatus();
        return ProvisioningStatus.NEW == status || ProvisioningStatus.READY == status;
    }
    
    /**
     * Enregistrer l'état de la souscription à un service de Visual Voice Mail auprès de l'opérateur.
     * @param status le nouvel état
     */
    public void setCurrentStatus( ProvisioningStatus status ) {
        // Persists the status name. Some transitions also send an SMS before the value is written.
        String newStatus;
        switch ( status ) {
            case NEW :
                newStatus = ProvisioningStatus.NEW.toString();
                break;
            case READY :
                newStatus = ProvisioningStatus.READY.toString();
                break;
            case PROVISIONED :
                newStatus = ProvisioningStatus.PROVISIONED.toString();
                // The ACTIVATE SMS is skipped while an activation change is already in progress.
                if ( !VVMApplication.getConfiguration().isActivationChangeOngoing() ) {
                    ClientSMSManager.getInstance().sendSMS( ClientSms.SMSType.ACTIVATE );
                }
                break;
            case UNKNOWN :
                newStatus = ProvisioningStatus.UNKNOWN.toString();
                break;
            case BLOCKED :
                newStatus = ProvisioningStatus.BLOCKED.toString();
                break;
            case LOCALLY_UNKNOWN_AGAIN :
                newStatus = ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN.toString();
                // Entering this unknown state asks the server for the current status.
                updateStatus();
                break;
            case LOCALLY_UNKNOWN_NOSIM :
                newStatus = ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM.toString();
                break;
            default :
                // Any other value, i.e. LOCALLY_UNKNOWN_INITIAL, is stored as INITIAL and also
                // triggers a STATUS request.
                newStatus = ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL.toString();
                updateStatus();
                break;
        }
        Log.i( TAG, "New subscribing status: " + newStatus );
        // Enregistrement de la valeur
        VVMApplication.getServiceConfiguration().setParameter( PROVISIONING_STATUS, newStatus );
    }
    
    /**
     * Mise à jour du statut.
     * Demande le statut de la souscription au serveur par SMS.
     */
    public void updateStatus() {
        ClientSMSManager.getInstance().sendSMS( ClientSms.SMSType.STATUS );
    }
    
    /** static Map containing the correspondence between the status names stored in the preferences and the status */
    static {
        // Keys are the enum names that setCurrentStatus writes. A stored string that is not one of
        // them looks up to null.
        Map<String, ProvisioningStatus> mStatusParameters = new HashMap<String, ProvisioningStatus>();
        mStatusParameters.put( ProvisioningStatus.NEW.toString(), ProvisioningStatus.NEW );
        mStatusParameters.put( ProvisioningStatus.READY.toString(), ProvisioningStatus.READY );
        mStatusParameters.put( ProvisioningStatus.PROVISIONED.toString(), ProvisioningStatus.PROVISIONED );
        mStatusParameters.put( ProvisioningStatus.UNKNOWN.toString(), ProvisioningStatus.UNKNOWN );
        mStatusParameters.put( ProvisioningStatus.BLOCKED.toString(), ProvisioningStatus.BLOCKED );
        mStatusParameters.put( ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL.toString(), ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL );
        mStatusParameters.put( ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN.toString(), ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN );
        mStatusParameters.put( ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM.toString(), ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM );
        
        // The map is read-only, so callers cannot alter the mapping.
        sStatusParameters = Collections.unmodifiableMap( mStatusParameters );
    }
    
    /**
     * Constructeur par défaut.
     * La classe est un singleton, le constructeur est donc private et ne peut être invoqué de l'extérieur.
     */
    private SubscribingStatus() {
    }
    
    /**
     * Cette méthode permet de réagir à un changement de SIM détecté par l'application.
     * En cas de changement de SIM il est nécessaire de réinitialiser les clés d'abonnement déjà existantes.
     * @return true si la SIM a été changée, false sinon.
     */
    private boolean simChanged() {
        // On détecte la présence d'une nouvelle SIM
        boolean result = false;
        // isNewSim also stores the new serial, so a given change is reported only once.
        if ( PhoneStatus.get().isNewSim() ) {
            // Nouvelle SIM détectée.
            Log.i( TAG, "New SIM detected, cleaning VVM settings" );
            // The SMS manager is reset before setCurrentStatus sends the STATUS request for the
            // new SIM.
            ClientSMSManager.getInstance().reset();
            setCurrentStatus( ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN );
            // The IMAP account settings belong to the previous SIM and are cleared so they are not
            // reused with the new one.
            VVMApplication.getServiceConfiguration().setParameter( "imap_server", "" );
            VVMApplication.getServiceConfiguration().setIntParameter( "imap_port", 0 );
            VVMApplication.getServiceConfiguration().setParameter( "imap_user", "" );
            VVMApplication.getServiceConfiguration().setParameter( "imap_password", "" );
            // The message sync flag is cleared along with the account settings.
            VVMApplication.getServiceConfiguration().setBoolParameter( MainService.MSGSYNCNEED, false );
            result = true;
        }
        else {
            // No new sim : check if there is a SIM : we do not know the previous status : set as unknown
            if ( !PhoneStatus.isSimPresent() ) {
                Log.i( TAG, "No SIM detected, cleaning VVM status" );
                // With no SIM the previous status cannot be known. NOSIM is stored, and
                // getCurrentLocalStatus reads it as INITIAL once a SIM returns.
                setCurrentStatus( ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM );
            }
        }
        
        return result;
    }
}
