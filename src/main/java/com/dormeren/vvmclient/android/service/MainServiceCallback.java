/*
 * IMainServiceCallback that does nothing and is also a Binder, so a screen or test subclass
 * overrides only the notices it needs, as VoicemailServiceTest.Result does with four results.
 */
package com.dormeren.vvmclient.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * A service callback that ignores everything: screens override what they listen to.
 */
public class MainServiceCallback extends Binder implements IMainServiceCallback {

	@Override
	public IBinder asBinder() {
		// The callback is itself the Binder, so asBinder gives this object back.
		return this;
	}

	@Override
	public void onError(String error) throws RemoteException {
	}

	@Override
	public void onSyncStart() throws RemoteException {
	}

	@Override
	public void onSyncEnd() throws RemoteException {
	}

	@Override
	public void onStdGreetingSyncEnd() throws RemoteException {
	}

	@Override
	public void triggerSynchronizationResult(boolean result) throws RemoteException {
	}

	@Override
	public void closeNUTResult(boolean result) throws RemoteException {
	}

	@Override
	public void updatePasswordResult(boolean result) throws RemoteException {
	}

	@Override
	public void changeActivationStatusResult(boolean result) throws RemoteException {
	}

	@Override
	public void onGetTranscriptionEnd(boolean result) throws RemoteException {
	}
}
