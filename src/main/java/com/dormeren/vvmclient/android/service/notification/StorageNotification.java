/*
 * Storage warning under id 27. The constructor picks the initial text, and isStorageFull rechecks
 * storage, swaps in the almost-full or full text and posts it.
 */
package com.dormeren.vvmclient.android.service.notification;

import android.os.StatFs;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class StorageNotification extends ErrorNotification {

	private static final int STORAGE_ID = 27;

	public StorageNotification(boolean isFull) {
		super(STORAGE_ID, isFull? R.string.service_error_storage_almost_full : R.string.service_error_storage_missing);
	}

	/**
	 * Returns true only for the almost-full and full states, each of which posts its matching
	 * text; any other status posts nothing and returns false.
	 */
	public boolean isStorageFull(StatFs statfs) {
		boolean isFull = false;

		int storage_status = VVMApplication.checkStorage();

		if (VVMApplication.STORAGE_ERROR_ALMOST_FULL == storage_status) {
			updateText(R.string.service_error_storage_almost_full);
			displayNotification();
			isFull = true;
		} else if (VVMApplication.STORAGE_ERROR_FULL == storage_status) {
			updateText(R.string.service_error_storage_full);
			displayNotification();
			isFull = true;
		}
		return isFull;
	}

}
