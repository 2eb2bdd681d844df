/*
 * Error notification for a failed PIN change, fixed to id 28 and its error string.
 */
package com.dormeren.vvmclient.android.service.notification;

import com.cyvitec.vvmclient.android.R;

public class PINCodeErrorNotification extends ErrorNotification {

	private static final int PINCODE_ERROR_ID = 28;

	public PINCodeErrorNotification() {
		super(PINCODE_ERROR_ID, R.string.service_error_in_pinchange);
	}

}
