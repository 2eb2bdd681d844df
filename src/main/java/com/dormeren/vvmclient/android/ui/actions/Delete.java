/*
 * Deletes the selected messages from storage. It first shows a warning in read-only mode, or asks
 * for confirmation when unread messages would be deleted under the conditions checked in
 * checkForWarnings. deleteMessages does the deletion and reports through a toast or an error
 * dialog. A MessageDetailActivity host is finished afterwards.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.MessageDetailActivity;

public class Delete extends MultiMessageAction {
    private boolean mWarnBeforeDeletion = false;
    private boolean mWarnReadOnlyMode = false;

    /**
     * Read-only mode takes precedence over the confirmation, and nothing is deleted. The returned
     * 0 does not reflect any deletions; the count is reported by deleteMessages through
     * toastResult.
     */
    @Override
    protected int doApply(boolean commit) {
        checkForWarnings();
        if (mWarnReadOnlyMode) {
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_warn_read_only_title)
                    .setMessage(R.string.action_warn_read_only_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else if (mWarnBeforeDeletion) {
            int itemCount = mMessages.size();
            String body = mContext
                    .getResources()
                    .getQuantityString(
                            R.plurals.action_delete_confirm_dialog_body,
                            itemCount, itemCount);
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_delete_confirm_dialog_title)
                    .setMessage(body)
                    .setPositiveButton(
                            R.string.action_delete_confirm_dialog_yes_btn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Deletion and closing of the detail screen happen only once
                                    // the user confirms.
                                    deleteMessages();
                                    if (mContext instanceof MessageDetailActivity) {
                                        ((MessageDetailActivity) mContext).finish();
                                    }
                                }
                            })
                    .setNegativeButton(
                            R.string.action_delete_confirm_dialog_no_btn, null)
                    .show();
        } else {
            deleteMessages();
            if (mContext instanceof MessageDetailActivity) {
                ((MessageDetailActivity) mContext).finish();
            }
        }
        return 0;
    }

    private void checkForWarnings() {
        // Both flags are reset so that values from an earlier apply do not carry over.
        mWarnBeforeDeletion = false;
        mWarnReadOnlyMode = false;

        for (Message message : mMessages) {
            // Confirmation is asked for an unread message when the configuration warns about
            // unread deletion and either the message is tagged trash or trash is turned off by the
            // user or the operator.
            if (mConfiguration.isWarnUnreadMsgDeletion()
                    && message.getStatus() == Message.Status.UNREAD && ("trash"
                            .equals(message.getTag())
                            || !mConfiguration
                                    .isUserEnabled("trash") || !mConfiguration
                                .isOperatorEnabled("trash")))

                mWarnBeforeDeletion = true;

            // The read-only flag is set inside the loop, so an empty selection never triggers the
            // read-only warning.
            if (VVMApplication.readOnlyMode())
                mWarnReadOnlyMode = true;

            // Stops scanning once both flags are set, since no later message can change them.
            if (mWarnBeforeDeletion && mWarnReadOnlyMode)
                break;
        }
    }

    void deleteMessages() {
        int result = 0;
        boolean error = false;
        for (Message message : mMessages) {
            // Cancels the new-message notification for each unread message being deleted.
            if (Message.Status.UNREAD == message.getStatus())
                NewMessageNotification.cancelNotification();

            if (message.deleteInStorage())
                result++;
            else
                error = true;
        }

        // When not silent, any failure shows the error dialog in place of the toast. With 3
        // messages of which 2 are deleted, non-silent mode shows only the dialog, while silent
        // mode toasts 2.
        if (error && !mSilent)
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_delete_error_title)
                    .setMessage(R.string.action_delete_error_msg)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        else
            toastResult(result);
    }

    @Override
    public boolean mustBePresent(Message message) {
        // && binds tighter than ||, so a favorites message qualifies only when it has also
        // expired. Trash messages, empty call captures, and any message while trash is turned off
        // always qualify.
        return !mConfiguration.isOperatorEnabled("trash")
                || !mConfiguration.isUserEnabled("trash")
                || "trash".equals(message.getTag())
                || Message.Type.X_EMPTY_CALL_CAPTURE == message.getType()
                || "favorites".equals(message.getTag())
                && message.hasExpired();
    }

    @Override
    public boolean shallBeDisabled() {
        return false;
    }
}
