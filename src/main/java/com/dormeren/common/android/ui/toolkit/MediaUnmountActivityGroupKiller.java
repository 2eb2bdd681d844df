package com.dormeren.common.android.ui.toolkit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvitec.vvmclient.android.R;

import java.util.UUID;

/**
 * This class propagates media unmount events to an activity group.<br>
 * Mechanism: once registered, a <code>MEDIA_UNMOUNTED</code> event restarts the
 * activity group with a marker extra; the group then shows an
 * <code>AlertDialog</code> and finishes when it is cancelled.
 */
public class MediaUnmountActivityGroupKiller {

	/**
	 * The key is random for each process, so only intents built in this process carry it.
	 */
	static final String EXTRA_MEDIA_UNMOUNTED = UUID.randomUUID().toString();
	private AlertDialog mDialog;
	private boolean mRegistered = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent restartIntent = new Intent();
			/**
			 * Actually send the parent an intent to restart itself with a marker that let it know it should finish.
			 */
			restartIntent.setClass(mActivity, mActivity.getClass());
			restartIntent.putExtra(EXTRA_MEDIA_UNMOUNTED, true);
			// The group receives this intent and must pass it to intentHook to show the dialog.
			context.startActivity(restartIntent);
		}	
	};
	private final IntentFilter mFilter;
	final ActivityGroup mActivity;
	
    public MediaUnmountActivityGroupKiller(ActivityGroup activity) {
    	this.mActivity = activity;
    	/**
    	 * Filter for media unmount broadcasts
    	 */
    	mFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
    	// Media broadcasts carry a file URI. Without a data scheme, the filter would match none of
    	// them.
    	mFilter.addDataScheme("file");
	}

	public void register() {
		// The flag makes repeated register and unregister calls harmless. Unregistering a receiver
		// that is not registered throws.
		if(!mRegistered) {
			mActivity.registerReceiver(mReceiver, mFilter);
			mRegistered = true;
	    }
	}
	
	public void unregister() {
		if(mRegistered) {
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}
	
	public boolean hasMediaUnMountExtra(Intent intent) {
		return intent.hasExtra(EXTRA_MEDIA_UNMOUNTED);
	}
	
	public void intentHook(Intent intent) {
		if(hasMediaUnMountExtra(intent))
			showDialog();
	}
	
	public void showDialog() {
		// At most one dialog is shown at a time.
		if(null == mDialog) {
			mDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.bootstrap_error_dialog_title).setMessage(R.string.bootstrap_storage_absent_error_dialog_text)
            .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mActivity.finish();
					destroyDialog();
				}
			}).create();
			mDialog.setOwnerActivity(mActivity);
			mDialog.show();
		}
	}
	
	public void destroyDialog() {
		if(null != mDialog && null != mActivity && !mActivity.isFinishing())  {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
