/*
 * Error notification for greeting failures, fixed to id 29 and the greeting error string.
 */
package com.dormeren.vvmclient.android.service.notification;

import com.cyvitec.vvmclient.android.R;

public class GreetingErrorNotification extends ErrorNotification {

	private static final int GREETING_ERROR_ID = 29;

	public GreetingErrorNotification() {
		super(GREETING_ERROR_ID, R.string.service_error_in_greeting);
	}

}
