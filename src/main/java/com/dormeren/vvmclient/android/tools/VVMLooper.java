/*
 * Binds once to MainService in this process and tracks that connection in an inner
 * ServiceConnection. The binder and service getters return null until onServiceConnected has run.
 * A handler passed to startService is told with SERVICE_STATUS_CONNECTED once binding completes,
 * and stopService posts a shutdown code to that same handler.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainService;

/**
 * A small inner looper to communicate with the MainService
 */
public class VVMLooper
{

	public static final String TAG = Application.getApplicationTag()+"-InnerLooper";
	/**
	 * The code posted by stopService; whatever handler receives it decides what to do with it.
	 */
	private static final int MSG_SHUTDOWN_SERVICE = 42;
	/**
	 * Overwritten by every startService call, including with null, so only the most recent handler
	 * is notified.
	 */
	private Handler mHandler = null;
	final StwServiceConnection mServiceConnection = new StwServiceConnection();
	
	public VVMLooper()
	{

	}
	
	public void startService(Handler h)
	{
		mHandler = h;
		// mConnecting stops a second bind while one is pending. A repeated call then only swaps
		// the handler, which still receives the connected message.
		if (!mServiceConnection.mConnected && !mServiceConnection.mConnecting)
		{
			mServiceConnection.mConnecting = true;
			VVMApplication.getContext().bindService(new Intent(VVMApplication.getContext(), MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public void stopService()
	{
		if (mHandler != null) mHandler.obtainMessage(MSG_SHUTDOWN_SERVICE).sendToTarget();
	}
	
	public IMainService getIService()
	{
		return mServiceConnection.mIService;
	}
	
	public MainService getService()
	{
		return mServiceConnection.mService;
	}
	
	final class StwServiceConnection implements ServiceConnection 
	{
	   IMainService mIService;
       MainService mService;
       boolean mConnected = false;
       boolean mConnecting = false;
       
       public void onServiceDisconnected(ComponentName name) 
       {
    	   if (Application.DEBUG) Log.v(TAG, "Service disconnected");
    	   // mConnecting is already false after a connect, so after this a new startService call
    	   // binds again.
    	   mConnected = false;
    	   mIService = null;
    	   mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder serviceBinder) 
        {
        	if (Application.DEBUG) Log.v(TAG, "Service connected");
        	mConnected = true;
        	mConnecting = false;
        	// The same binder object serves as the IMainService and yields the MainService; the
        	// cast works only for a binder returned in the same process.
        	mIService = (MainService.ServiceBinder) serviceBinder;
        	mService = ((MainService.ServiceBinder) serviceBinder).getService();
        	if (mHandler != null)
        	{
	        	// The handler captured at connect time is notified, which may differ from the one
	        	// that requested the bind.
	        	Message msg = mHandler.obtainMessage();
	        	msg.what = VVMApplication.SERVICE_STATUS_CONNECTED;
	        	mHandler.sendMessage(msg);
        	}
        	
        	VVMDebug.setParams();
        }
    };

}
