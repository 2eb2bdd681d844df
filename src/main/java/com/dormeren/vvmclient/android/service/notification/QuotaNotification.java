/*
 * Quota notification under id 19; unlike the other error notifications, it can also remove itself
 * through cancelQuotaNotification.
 */
package com.dormeren.vvmclient.android.service.notification;

import com.cyvitec.vvmclient.android.R;

public class QuotaNotification extends ErrorNotification {

	private static final int QUOTA_ID = 19;

	public QuotaNotification() {
		super(QUOTA_ID, R.string.notification_quota);
	}

	public void cancelQuotaNotification() {
		mNotificationManager.cancel(QUOTA_ID);
	}

}
