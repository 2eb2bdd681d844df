/*
 * Error notification shown under id 30 with the service_error_in_V2T text.
 */
package com.dormeren.vvmclient.android.service.notification;

import com.cyvitec.vvmclient.android.R;

public class V2TErrorNotivication extends ErrorNotification {

	private static final int ONDEMAND_ERROR_ID = 30;

	public V2TErrorNotivication() {
		super(ONDEMAND_ERROR_ID, R.string.service_error_in_V2T);
	}

}
