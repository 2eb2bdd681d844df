/*
 * Reacts to storage broadcasts: a mount starts MainService with a marker extra so it checks for
 * pending syncs, and an eject asks the provider to reset through a query on its reset URI.
 */
package com.dormeren.vvmclient.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormeren.vvmclient.android.storage.VVMProvider;

public class MediaBroadcastReceiver extends BroadcastReceiver
{

	public static final String MEDIA_MOUNTED = "MediaBroadcastReceiver_Mounted";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
		{
			// Sdcard was mounted, notify the service
			Intent srvIntent = new Intent(context, MainService.class);
			// MainService only checks that this extra exists.
			srvIntent.putExtra(MEDIA_MOUNTED, true);
			context.startService(srvIntent);
		}
		else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()))
		{
			// Sdcard was ejected, ask the provider to reset
			context.getContentResolver().query(VVMProvider.RESET_URI, null, null, null, null);
		}
	}

}
