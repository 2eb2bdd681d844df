/*
 * Requests the screens make of the main service. Each call takes the IMainServiceCallback that
 * gets its answer; the tests also pass null to triggerSynchronization and then watch the platform
 * for the result.
 */
package com.dormeren.vvmclient.android.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the screens ask of MainService. The binder is local: MainService.ServiceBinder implements
 * it and the screens call it in process. Every call only queues the work; results come back
 * through the given callback and to every registered one.
 */
public interface IMainService extends IInterface {

	void closeNUT(IMainServiceCallback cb) throws RemoteException;

	void triggerSynchronization(IMainServiceCallback cb) throws RemoteException;

	void updatePassword(IMainServiceCallback cb, String oldpwd, String newpwd) throws RemoteException;

	void changeActivationStatus(IMainServiceCallback cb, boolean activate) throws RemoteException;

	void registerToServiceUpdates(IMainServiceCallback cb) throws RemoteException;

	void unregisterFromServiceUpdates(IMainServiceCallback cb) throws RemoteException;

	/**
	 * uid is the message's MESSAGE_UID on the platform. The answer comes back through
	 * onGetTranscriptionEnd.
	 */
	void getTranscription(IMainServiceCallback cb, long uid) throws RemoteException;
}
