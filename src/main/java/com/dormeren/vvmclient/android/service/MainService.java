/*
 * Runs work on one background HandlerThread. onStart queues each start intent (network up, media
 * mounted or a server SMS), and bound clients queue actions through ServiceBinder; MainHandler
 * handles both in arrival order. Two persisted boolean flags in the shared service configuration,
 * MSGSYNCNEED and GREETINGSYNCNEED, record pending work. Content observers and server SMS set
 * them, and after every handled message a synchronization runs if either is set. Results and state
 * reach clients through a RemoteCallbackList, and each broadcasting method is synchronized on the
 * service so no two broadcasts overlap.
 */
package com.dormeren.vvmclient.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.imap.MessageHandling;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.service.sms.client.ClientSMSManager;
import com.dormeren.vvmclient.android.service.sms.client.ClientSms;
import com.dormeren.vvmclient.android.service.sms.server.ServerSms;
import com.dormeren.vvmclient.android.service.sms.server.StatusServerSms;
import com.dormeren.vvmclient.android.service.sms.server.SyncServerSms;
import com.dormeren.vvmclient.android.service.status.NetworkStatusReceiver;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus.ProvisioningStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.Date;

public class MainService extends Service
{
	static final String TAG = Application.getApplicationTag() + "-MainService";
	/**
	 * Configuration key of the persisted flag meaning messages must be synchronized; set by
	 * messagesModified, and in this class cleared only after a successful message sync.
	 */
	public static final String MSGSYNCNEED = "messages_sync_needed";
	/**
	 * Configuration key of the flag for pending greeting synchronization; this class only sets it.
	 */
	public static final String GREETINGSYNCNEED = "greetings_sync_needed";
	public static final String GREETINGSYNCTRY = "greetings_sync_try";
	private Looper mLooper;
	Context mContext;
	MainHandler mHandler;
	NewMessageNotification mMsgNotif;

	/**
	 * What codes for MainHandler: MESSAGE_INTERFACE carries a client action in the message data
	 * Bundle, MESSAGE_INTENT carries a start Intent in obj.
	 */
	private static final int MESSAGE_INTERFACE = 2;
	private static final int MESSAGE_INTENT = 5;
	/**
	 * Action names put in the Bundle by ServiceBinder.sendMessage and matched by
	 * handleInterfaceRequest; both sides must use these same constants.
	 */
	private static final String TRIGGERSYNC = "triggerSynchronization";
	private static final String CNUT = "closeNUT";
	private static final String UPDATEPWD = "updatePassword";
	private static final String CHANGEACTIVE = "changeActivationStatus";
	private static final String GETTRANSCRIPTION = "getTranscription";

	/**
	 * Created in the MainHandler constructor and released in onDestroy; null before creation and
	 * after destroy.
	 */
	VVMContentResolver crVVM = null;

	// Map of clients registered with the service
	final RemoteCallbackList<IMainServiceCallback> mCallbacks = new RemoteCallbackList<IMainServiceCallback>();

	/**
	 * Each bind gets a new ServiceBinder, but all of them share this service's handler and
	 * callback list.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// All work runs on this single background thread, so intents and client requests are
		// processed one at a time in the order queued.
		HandlerThread thread = new HandlerThread("MainService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mLooper = thread.getLooper();

		// The MainHandler constructor also initializes mContext, crVVM and mMsgNotif, so these
		// exist before any message is handled.
		mHandler = new MainHandler(mLooper);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		if (Application.DEBUG)
			Log.v(TAG, "Service started.");

		// Only queues the intent, so onStart returns at once and handling happens on the worker
		// thread; a null intent is queued too and ignored by handleIntent.
		Message msg = mHandler.obtainMessage();
		msg.what = MESSAGE_INTENT;
		msg.obj = intent;
		mHandler.sendMessage(msg);
	}

	/**
	 * Order matters: the observer is removed first so no further change sets flags, then callbacks
	 * are killed, then the looper quits, which drops any messages still queued.
	 */
	@Override
	public void onDestroy()
	{
		// Unregister the content observer
		if (crVVM != null)
		{
			crVVM.unRegister();
			crVVM = null;
		}

		if (Application.DEBUG)
			Log.v(TAG, "Observer unregistered.");
		// Unregister all registered callbacks
		mCallbacks.kill();
		// Stop looper
		mLooper.quit();
		if (Application.DEBUG)
			Log.v(TAG, "Service destroyed.");
		super.onDestroy();
	}

	/**
	 * Only sets the persisted flag; the sync itself runs when MainHandler finishes its next
	 * message or when triggerSynchronizationPriv is called directly.
	 */
	public void messagesModified()
	{
		// Do not start the synch here, only flag messages as to be synched
		VVMApplication.getServiceConfiguration().setBoolParameter(MSGSYNCNEED, true);
	}

	public void greetingsModified()
	{
		VVMApplication.getServiceConfiguration().setBoolParameter(GREETINGSYNCNEED, true);
	}

	/**
	 * Walks callback indexes from count minus one down to zero; a RemoteException from one client
	 * is logged in debug builds and the loop goes on. synchronized keeps this begin/finish pair
	 * from overlapping another broadcast on the same list, which RemoteCallbackList does not
	 * allow.
	 */
	public synchronized void onError(String error)
	{
		// Broadcast error to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).onError(error);
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast service error failed");
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Same broadcast pattern as onError, carrying the sync-start event.
	 */
	public synchronized void onSyncStart()
	{
		// Broadcast sync state to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).onSyncStart();
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast sync start failed");
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Same broadcast pattern, carrying the sync-end event.
	 */
	public synchronized void onSyncEnd()
	{
		// Broadcast sync state to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).onSyncEnd();
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast sync end failed");
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Same broadcast pattern, carrying the end of a standard greeting sync.
	 */
	public synchronized void onStdGreetingSyncEnd()
	{
		// Broadcast sync state to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).onStdGreetingSyncEnd();
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast sync end failed");
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Each call registers the given callback when it is non-null and queues a MESSAGE_INTERFACE
	 * message, so it returns before the work runs and the outcome arrives later through the
	 * callback's result method; RemoteCallbackList ignores a callback registered twice.
	 */
	public class ServiceBinder extends Binder implements IMainService
	{
		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Hands out the service object itself, usable only by a client in the same process.
		 */
		public MainService getService()
		{
			return MainService.this;
		}

		/**
		 * Packs the action and optional params array into the data Bundle that
		 * handleInterfaceRequest reads; params is null for actions without arguments.
		 */
		private void sendMessage(String action, String[] params)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = MESSAGE_INTERFACE;
			Bundle msgParams = new Bundle();
			msgParams.putString("action", action);
			msgParams.putStringArray("params", params);
			msg.obj = action;
			msg.setData(msgParams);
			mHandler.sendMessage(msg);
		}

		@Override
		public void closeNUT(IMainServiceCallback cb) throws RemoteException
		{
			if (cb != null)
			{
				mCallbacks.register(cb);
			}

			sendMessage(CNUT, null);
		}

		@Override
		public void triggerSynchronization(IMainServiceCallback cb) throws RemoteException
		{
			if (cb != null)
			{
				mCallbacks.register(cb);
			}

			sendMessage(TRIGGERSYNC, null);
		}

		@Override
		public void updatePassword(IMainServiceCallback cb, String oldpwd, String newpwd) throws RemoteException
		{
			if (cb != null)
			{
				mCallbacks.register(cb);
			}

			// handleInterfaceRequest reads index 0 as the old and index 1 as the new password.
			String params[] = { oldpwd, newpwd };
			sendMessage(UPDATEPWD, params);
		}

		@Override
		public void changeActivationStatus(IMainServiceCallback cb, boolean activate) throws RemoteException
		{
			if (cb != null)
			{
				mCallbacks.register(cb);
			}
			// The boolean travels as the text activate or deactivate; changeActivationStatusPriv
			// treats anything other than activate as deactivate.
			if (activate)
			{
				sendMessage(CHANGEACTIVE, new String[] { "activate" });
			}
			else
			{
				sendMessage(CHANGEACTIVE, new String[] { "deactivate" });
			}
		}

		/**
		 * Registers without queuing work, so the client only receives later broadcasts.
		 */
		@Override
		public void registerToServiceUpdates(IMainServiceCallback cb) throws RemoteException
		{
			if (cb != null)
				mCallbacks.register(cb);
		}

		@Override
		public void unregisterFromServiceUpdates(IMainServiceCallback cb) throws RemoteException
		{
			if (cb != null)
				mCallbacks.unregister(cb);

		}

		@Override
		public void getTranscription(IMainServiceCallback cb, long uid) throws RemoteException
		{
			if (cb != null)
			{
				mCallbacks.register(cb);
			}

			// The uid travels as a decimal string, e.g. 42 becomes "42", and is parsed back with
			// Long.parseLong.
			String params[] = { String.valueOf(uid) };
			sendMessage(GETTRANSCRIPTION, params);

		}
	}

	private final class MainHandler extends Handler
	{
		/**
		 * Runs during onCreate on the service's main thread, not on the worker thread, so the
		 * Handlers created inside VVMContentResolver are tied to the main thread.
		 */
		public MainHandler(Looper looper)
		{
			super(looper);
			// Variable initialization
			mContext = VVMApplication.getContext();

			// Register content observer
			crVVM = new VVMContentResolver(mContext, MainService.this);
			// Allocate notification management object
			mMsgNotif = new NewMessageNotification();
			if (Application.DEBUG)
				Log.v(TAG, "Service created.");
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MESSAGE_INTENT)
			{
				handleIntent((Intent) msg.obj);
			}
			if (msg.what == MESSAGE_INTERFACE)
			{
				handleInterfaceRequest(msg.getData());
			}
			// Force synchronization if needed
			if (VVMApplication.getServiceConfiguration().getBoolParameter(MSGSYNCNEED) || VVMApplication.getServiceConfiguration().getBoolParameter(GREETINGSYNCNEED))
			{
				// Runs after every message, so flags set while handling it, or left set by a
				// failed sync during it, lead to another sync attempt here.
				triggerSynchronizationPriv();
			}
		}
	}

	/**
	 * Checks extras in order: network connected, then media mounted, then a ServerSms under
	 * SMSMESSAGE. Only the first match is handled, and a server SMS of any other subtype is
	 * ignored.
	 */
	void handleIntent(Intent intent)
	{
		if (intent == null)
			return;

		if (intent.hasExtra(NetworkStatusReceiver.NETWORK_CONNECTED))
		{
			handleStateChange(true);
		}
		else if (intent.hasExtra(MediaBroadcastReceiver.MEDIA_MOUNTED))
		{
			// Trigger synchro
			handleStateChange(false);
		}
		else
		{
			ServerSms newSms = (ServerSms) intent.getSerializableExtra(ServerSms.SMSMESSAGE);
			if (newSms != null)
			{
				if (newSms instanceof StatusServerSms)
				{
					handleStatus((StatusServerSms) newSms);
				}
				else if (newSms instanceof SyncServerSms)
				{
					handleSync((SyncServerSms) newSms);
				}
			}
		}
	}

	/**
	 * Syncs only if a flag is pending; restoreNet is true for the network-connected intent and
	 * false for media mounted, where wifi is left alone.
	 */
	private void handleStateChange(boolean restoreNet)
	{
		if (Application.DEBUG)
			Log.d(TAG, "Network connection available, checking synchronization status");
		MessageHandling mh = MessageHandling.getInstance();
		MessageHandling.setContext(mContext);
		// Synchronize if messages or greetings are pending
		if (VVMApplication.getServiceConfiguration().getBoolParameter(MSGSYNCNEED) || VVMApplication.getServiceConfiguration().getBoolParameter(GREETINGSYNCNEED))
		{
			triggerSynchronizationPriv();
		}
		// Restore wifi if we had to disable it
		if (restoreNet)
		{
			mh.restoreWifi();
		}
	}

	private void handleStatus(StatusServerSms sms)
	{
		// Copies server settings into the configuration while keeping stored values for absent
		// fields: null strings and zero numbers are skipped, e.g. a port of 0 leaves imap_port
		// unchanged.
		ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
		if (sms.getImapServer() != null)
			sc.setParameter("imap_server", sms.getImapServer());

		if (sms.getImapPort() != 0)
			sc.setIntParameter("imap_port", sms.getImapPort());

		if (sms.getImapUsername() != null)
			sc.setParameter("imap_user", sms.getImapUsername());

		if (sms.getImapPW() != null)
			sc.setParameter("imap_password", sms.getImapPW());

		// Written only when it differs from the stored number, so an unchanged number causes no
		// write.
		if (sms.getDestinationNumber() != null && !sms.getDestinationNumber().equals(sc.getParameter("destination_number")))
			sc.setParameter("destination_number", sms.getDestinationNumber());

		if (sms.getMaxGreetingLength() != 0)
			sc.setIntParameter("greetings_max_length", sms.getMaxGreetingLength());

		if (sms.getMaxVSLength() != 0)
			sc.setIntParameter("vs_max_length", sms.getMaxVSLength());

		if (sms.getMinTUIPWLength() != 0)
			sc.setIntParameter("tui_pwd_min_length", sms.getMinTUIPWLength());

		if (sms.getMaxTUIPWLength() != 0)
			sc.setIntParameter("tui_pwd_max_length", sms.getMaxTUIPWLength());

		// Blank or whitespace-only values are ignored, and stored values are trimmed.
		if (sms.getVtc() != null && !"".equals(sms.getVtc().trim()))
			sc.setParameter("vtc", sms.getVtc().trim());

		// Unlike vtc, a missing or blank vt resets the setting to the default boolean resource,
		// stored as the text true or false.
		if (sms.getVt() != null && !"".equals(sms.getVt().trim()))
			sc.setParameter("vt", sms.getVt().trim());
		else
			sc.setParameter("vt", String.valueOf(mContext.getResources().getBoolean(R.attr.settings_default_display_text_message)));

		// Status
		ProvisioningStatus newStatus = sms.getStatus();
		// Transitions decide what to resynchronize. Entering READY from another status flags
		// messages and greetings, and entering NEW flags greetings only. Remaining in the same
		// status flags nothing unless the SIM changed.
		if (newStatus != null)
		{
			SubscribingStatus statusInfo = SubscribingStatus.get();
			ProvisioningStatus oldstatus = statusInfo.getCurrentLocalStatus();
			statusInfo.setCurrentStatus(newStatus);
			boolean triggerSync = false;
			// STATUS ready
			if (ProvisioningStatus.READY != oldstatus && ProvisioningStatus.READY == newStatus)
			{
				// Status became ready, resynchronize messages and greetings
				messagesModified();
				greetingsModified();
				triggerSync = true;
			}
			// STATUS new
			else if (ProvisioningStatus.NEW != oldstatus && ProvisioningStatus.NEW == newStatus)
			{
				// New status is new, resynchronize greetings
				greetingsModified();
				triggerSync = true;
			}

			// The SIM-changed flag is consumed here, so it forces one full resync; it is checked
			// only when the SMS carries a status.
			if (Application.getSimChanged())
			{
				triggerSync = true;
				// SIM changed: flag messages and greetings for synchronization
				messagesModified();
				greetingsModified();
				Application.setSimChanged(false);
			}

			if (triggerSync)
			{
				triggerSynchronizationPriv();
			}
		}
	}

	/**
	 * Only sets flags and, for a new message, records a placeholder; the sync itself runs after
	 * MainHandler finishes this message. Event types other than the three handled are ignored.
	 */
	private void handleSync(SyncServerSms sms)
	{
		if (sms.getType() == SyncServerSms.EventType.MAILBOXUPDATE)
		{
			// Mailbox update, just need to sync
			messagesModified();
		}
		else if (sms.getType() == SyncServerSms.EventType.NEWMESSAGE)
		{
			// New message: notify user, text message length is used to get
			// additional information
			messagesModified();
			// Add empty message into the database in case the synchronization fails
			MessageHandling mh = MessageHandling.getInstance();
			MessageHandling.setContext(mContext);
			// A placeholder row and a notification need a non-empty sender, and the notification
			// is shown only when addPartialMessage reports success.
			if (!"".equals(sms.getMessageSender()))
			{
				if (mh.addPartialMessage(sms.getMessageSender(), sms.getMessageLength()))
				{
					if (Application.DEBUG)
					{
						Log.d(TAG, "Adding new message from sync, sender: " + sms.getMessageSender() + ", length: " +
							sms.getMessageLength());
					}
					mMsgNotif.newMessage(sms.getMessageSender());
				}
			}
			// Wifi is restored whether or not a placeholder was added.
			mh.restoreWifi();
		}
		else if (sms.getType() == SyncServerSms.EventType.GREETINGSUPDATE)
		{
			// Greeting update, enqueue greetings sync
			greetingsModified();
		}
	}

	/**
	 * params layout per action: none for TRIGGERSYNC and CNUT, old and new password for UPDATEPWD,
	 * activate or deactivate for CHANGEACTIVE, the uid as text for GETTRANSCRIPTION. An unknown
	 * action is logged and dropped.
	 */
	void handleInterfaceRequest(Bundle bundle)
	{
		String action = bundle.getString("action");
		String params[] = bundle.getStringArray("params");

		if (action.equals(TRIGGERSYNC))
		{
			// A client request forces a message sync by flagging messages first, even when nothing
			// changed locally.
			messagesModified();
			triggerSynchronizationPriv();
		}
		else if (action.equals(CNUT))
		{
			closeNUTPriv();
		}
		else if (action.equals(UPDATEPWD))
		{
			updatePasswordPriv(params[0], params[1]);
		}
		else if (action.equals(CHANGEACTIVE))
		{
			changeActivationStatusPriv(params[0]);
		}
		else if (action.equals(GETTRANSCRIPTION))
		{
			getTranscription(Long.parseLong(params[0]));
		}
		else
		{
			Log.w(TAG, "Unknown service interface function: " + action);
		}
	}

	// Need to force synchronization
	synchronized void triggerSynchronizationPriv()
	{
		// WARNING : return values will be sent in the broadcast !
		boolean result = false;
		// Greetings are synced before messages. Only the message path broadcasts
		// triggerSynchronizationResult, so a greetings-only sync sends no result to clients.
		if ((VVMApplication.getServiceConfiguration().getBoolParameter(MSGSYNCNEED) || VVMApplication.getServiceConfiguration().getBoolParameter(GREETINGSYNCNEED)))
		{
			MessageHandling mh = MessageHandling.getInstance();
			MessageHandling.setContext(mContext);
			if (VVMApplication.getServiceConfiguration().getBoolParameter(GREETINGSYNCNEED))
			{
				mh.synchronizeGreetings();
			}
			if (VVMApplication.getServiceConfiguration().getBoolParameter(MSGSYNCNEED))
			{
				int return_msgs;
				// For devices before ICS, the APN has to be set up explicitly
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					// Below API level 14 the custom APN is set before syncing, and the default is
					// restored afterwards whatever the outcome.
					VVMApplication.setCustomApn();
				}
				return_msgs = mh.synchronize();
				// A non-negative return counts as success and is passed on as the download count.
				// For example, 3 gives result true, clears MSGSYNCNEED and reports 3, while a
				// negative value keeps the flag so a later message retries.
				if (return_msgs >= 0)
				{
					result = true;
					VVMApplication.getServiceConfiguration().setBoolParameter(MSGSYNCNEED, false);
					mMsgNotif.downloadComplete(return_msgs);
				}
				// Always reset APN
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					VVMApplication.setDefaultApn();
				}
				// Restore wifi if we had to disable it
				mh.restoreWifi();
				// Broadcast result to all registered clients
				int i = mCallbacks.beginBroadcast();
				while (i > 0)
				{
					i--;
					try
					{
						mCallbacks.getBroadcastItem(i).triggerSynchronizationResult(result);
					}
					catch (RemoteException e)
					{
						if (Application.DEBUG)
							Log.d(TAG, "Broadcast triggerSynchronization result failed");
					}
				}
				mCallbacks.finishBroadcast();
			}
		}
	}

	// Need to close NUT
	private synchronized void closeNUTPriv()
	{
		// WARNING : return values will be sent in the broadcast !
		boolean result = false;
		// Send only if we are in new status
		if (ProvisioningStatus.NEW == SubscribingStatus.get().getCurrentLocalStatus())
		{
			// Outside NEW status nothing is sent and false is broadcast.
			MessageHandling mh = MessageHandling.getInstance();
			MessageHandling.setContext(mContext);
			result = mh.closeNUT();
			// Restore wifi if we had to disable it
			mh.restoreWifi();
		}
		// Broadcast result to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).closeNUTResult(result);
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast closeNUT result failed");
			}
		}
		mCallbacks.finishBroadcast();
	}

	// Need to update password
	private synchronized void updatePasswordPriv(String oldpwd, String newpwd)
	{
		// WARNING : return values will be sent in the broadcast !
		MessageHandling mh = MessageHandling.getInstance();
		MessageHandling.setContext(mContext);
		// last_password_change holds epoch milliseconds and is written only on success.
		boolean result = mh.changePassword(oldpwd, newpwd);
		// Restore wifi if we had to disable it
		mh.restoreWifi();
		// Remember when the password was last changed
		if (result)
			VVMApplication.getServiceConfiguration().setLongParameter("last_password_change", new Date().getTime());
		// Broadcast result to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).updatePasswordResult(result);
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast updatePassword result failed");
			}
		}
		mCallbacks.finishBroadcast();
	}

	private synchronized void changeActivationStatusPriv(String newStatus)
	{
		// WARNING : return values will be sent in the broadcast !
		boolean result;
		ClientSMSManager csm = ClientSMSManager.getInstance();
		// Unlike the other requests, this does not go through MessageHandling or restore wifi;
		// clients receive the boolean from sendSMS.
		result = csm.sendSMS("activate".equals(newStatus) ? ClientSms.SMSType.ACTIVATE : ClientSms.SMSType.DEACTIVATE);
		// Broadcast result to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).changeActivationStatusResult(result);
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast changeActivationStatus result failed");
			}
		}
		mCallbacks.finishBroadcast();
	}

	private synchronized void getTranscription(long uid)
	{
		// WARNING : return values will be sent in the broadcast !
		boolean result;
		MessageHandling mh = MessageHandling.getInstance();
		MessageHandling.setContext(mContext);
		// Clients get only this boolean through onGetTranscriptionEnd, not the transcription text.
		result = mh.getTranscription(uid);
		// Restore wifi if we had to disable it
		mh.restoreWifi();
		// Broadcast result to all registered clients
		int i = mCallbacks.beginBroadcast();
		while (i > 0)
		{
			i--;
			try
			{
				mCallbacks.getBroadcastItem(i).onGetTranscriptionEnd(result);
			}
			catch (RemoteException e)
			{
				if (Application.DEBUG)
					Log.d(TAG, "Broadcast updatePassword result failed");
			}
		}
		mCallbacks.finishBroadcast();

	}
}
