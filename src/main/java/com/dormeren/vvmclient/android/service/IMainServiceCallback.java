/*
 * Notices the service sends back: sync start and end, errors, the standard greeting sync, and one
 * result per IMainService request, with true for success.
 */
package com.dormeren.vvmclient.android.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * What MainService tells the screens that listen to it.
 */
public interface IMainServiceCallback extends IInterface {

	void onError(String error) throws RemoteException;

	void onSyncStart() throws RemoteException;

	void onSyncEnd() throws RemoteException;

	void onStdGreetingSyncEnd() throws RemoteException;

	void triggerSynchronizationResult(boolean result) throws RemoteException;

	void closeNUTResult(boolean result) throws RemoteException;

	void updatePasswordResult(boolean result) throws RemoteException;

	void changeActivationStatusResult(boolean result) throws RemoteException;

	void onGetTranscriptionEnd(boolean result) throws RemoteException;
}
