package com.dormeren.vvmclient.android.service.notification;

import android.os.StatFs;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class StorageNotification extends ErrorNotification {

	private static final int STORAGE_ID = 27;

	public StorageNotification(boolean isFull) {
		super(STORAGE_ID, isFull? R.string.service_error_storage_almost_full : R.string.service_error_storage_missing);
	}

	public boolean isStorageFull(StatFs statfs) {
		boolean isFull = false;

		int storage_status = VVMApplication.checkStorage();

		// 1: storage almost full, 2: storage full
		if (1 == storage_status) {
			updateText(R.string.service_error_storage_almost_full);
			displayNotification();
			isFull = true;
		} else if (2 == storage_status) {
			updateText(R.string.service_error_storage_full);
			displayNotification();
			isFull = true;
		}
		return isFull;
	}

}
