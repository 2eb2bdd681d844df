/*
 * Watches the provider's message and greeting URIs for MainService; registration happens in the
 * constructor and must be undone with unRegister. Message changes only set the service's pending
 * flag. Greeting changes, when a local or pending-activation greeting exists, also ask the service
 * to synchronize, starting it first if no interface is bound.
 */
package com.dormeren.vvmclient.android.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class VVMContentResolver
{
	private static final String TAG = VVMApplication.getApplicationTag() + "-MainService";
	private final ContentResolver crContent;
	private final VVMContentObserverMessages coMessages;
	private final VVMContentObserverGreetings coGreetings;
	private final MainService mService;

	/**
	 * Created with the constructing thread's looper; it acts only on SERVICE_STATUS_CONNECTED,
	 * requesting a sync once the bound interface exists.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Synchronization requested once the service is available
			if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED)
			{
				IMainService iService = VVMApplication.getIService();
				try
				{
					// A null callback registers nothing, so only clients already registered hear
					// the result; this request also flags messages for sync.
					iService.triggerSynchronization(null);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

	};

	public VVMContentResolver(Context context, MainService service)
	{
		mService = service;
		crContent = context.getContentResolver();
		// No-argument Handlers bind to the calling thread's looper, so onChange runs on that
		// thread.
		coMessages = new VVMContentObserverMessages(new Handler());
		coGreetings = new VVMContentObserverGreetings(new Handler());
		// Register observers for message and greeting changes
		crContent.registerContentObserver(coMessages.cUri, true, coMessages);
		crContent.registerContentObserver(coGreetings.cUri, true, coGreetings);
		if (Application.DEBUG)
			Log.v(TAG, "Observer registered.");
	}

	public void unRegister()
	{
		crContent.unregisterContentObserver(coMessages);
		crContent.unregisterContentObserver(coGreetings);
	}


	public class VVMContentObserverMessages extends ContentObserver
	{
		public final Uri cUri = VVMProvider.Messages.CONTENT_URI;

		public VVMContentObserverMessages(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			mService.messagesModified();
		}
	}

	public class VVMContentObserverGreetings extends ContentObserver
	{
		public final Uri cUri = VVMProvider.Greetings.CONTENT_URI;

		public VVMContentObserverGreetings(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			GreetingManager mgr = GreetingManager.getInstance();
			if (mgr.hasLocalGreeting() || mgr.hasPendingActivationGreeting())
			{
				// Flag greetings for sync and ask the service to run it,
				// starting the service first if it is not bound yet
				mService.greetingsModified();
				try
				{
					IMainService iService = VVMApplication.getIService();
					if (iService != null)
					{
						// The service runs the sync on its worker thread, so this call returns
						// without waiting.
						iService.triggerSynchronization(null);
					}
					else
					{
						// mHandler is passed along, and it triggers the sync when it receives
						// SERVICE_STATUS_CONNECTED.
						VVMApplication.startService(mHandler);
					}
				}
				catch (RemoteException e)
				{
					Log.w(TAG, "Service::triggerSynchronization - remote exception:\n" + e.getLocalizedMessage());
				}
			}
		}
	}
}
