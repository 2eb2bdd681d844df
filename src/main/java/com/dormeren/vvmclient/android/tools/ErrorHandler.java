/*
 * Shows errors reported by the main service in one alert dialog on the activity, adding each new
 * error as a further line while the dialog stays open. register hands the callback to the service
 * and unregister removes it and dismisses any open dialog. The collected text and the dialog are
 * reset together by closeDialog, so the next error after a dismissal starts a fresh dialog.
 */
package com.dormeren.vvmclient.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;

public class ErrorHandler {
    private static final String TAG = Application.getApplicationTag() + "-" + ErrorHandler.class.getName();

    final Activity mActivity;

    AlertDialog mErrorDialog;
    /**
     * Every error shown in the current dialog, joined by newlines; null when no dialog is open.
     */
    String mErrorText;

    public ErrorHandler(final Activity activity) {
        mActivity = activity;
    }

    final MainServiceCallback mCallback = new MainServiceCallback() {
        @Override
        public void onError(final String error) throws RemoteException {
            // The dialog and both fields are only touched inside this runnable, so their reads and
            // writes all happen on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // We set the text accordingly.
                    if (mErrorText == null) {
                        mErrorText = error;
                    } else {
                        // Errors "A" then "B" give "A\nB", keeping earlier messages visible.
                        mErrorText = mErrorText + "\n" + error;
                    }

                    // The idea here is to concatenate parameter to form a more
                    // detailed view.
                    if (mErrorDialog == null) {
                        // The first error creates the dialog with that error alone as its message;
                        // later errors only update its text.
                        mErrorDialog = new AlertDialog.Builder(mActivity).setCancelable(true)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(android.R.string.dialog_alert_title)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        closeDialog();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Back key or outside tap: the next error opens a new dialog
                                        closeDialog();
                                    }
                                }).setMessage(error).create();
                        mErrorDialog.setOwnerActivity(mActivity);
                        mErrorDialog.show();
                    } else {
                        // The dialog is already showing, so only its message changes to the full
                        // joined text.
                        mErrorDialog.setMessage(mErrorText);
                    }
                }
            });
        }
    };

    public void register(IMainService service) {
        
        if (service != null) {
            try {
                service.registerToServiceUpdates(mCallback);
            } catch (RemoteException e) {
                // A failed registration is logged only in debug builds and otherwise ignored,
                // leaving the handler without error updates.
                if (Application.DEBUG) {
                    Log.d(TAG, "MainService.registerToServiceUpdates RemoteException: " + e.getLocalizedMessage());
                }
            }
        }
    }

    public void unregister(IMainService service) {
        if (service != null) {
            try {
                service.unregisterFromServiceUpdates(mCallback);
            } catch (RemoteException e) {
                if (Application.DEBUG) {
                    Log.d(TAG, "MainService.unregisterFromServiceUpdates RemoteException: " + e.getLocalizedMessage());
                }
            }

            if (mErrorDialog != null) {
                // closeDialog changes the dialog and fields, so it is posted to the UI thread like
                // the callback.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                    }
                });
            }
        }
    }

    /**
     * Clearing the text together with the dialog keeps errors from a dismissed dialog out of the
     * next one.
     */
    void closeDialog() {
        mErrorText = null;

        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }
}
