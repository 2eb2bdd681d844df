/*
 * Opens the platform contact editor on the contact already matched to one message's sender. The
 * action is offered only when such a match exists. In read-only mode it shows a warning dialog
 * instead.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactAPI;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class EditContact extends SingleMessageAction {

    @Override
    protected void doApply(Message message) {
        if (VVMApplication.readOnlyMode()) {
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_warn_read_only_title)
                    .setMessage(R.string.action_warn_read_only_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            // The matched contact's id is appended to the contact URI as a path segment; for
            // example, id 42 gives <contact uri>/42.
            Intent editContactIntent = new Intent(
                    Intent.ACTION_EDIT,
                    Uri.withAppendedPath(
                            ContactAPI.getAPI().getAPIContactUri(),
                            Long.toString(message.getCachedContactInfo()
                                    .getId())));
            editContactIntent.putExtra("exit_on_sent", true);
            mContext.startActivity(editContactIntent);
        }
    }

    @Override
    public boolean mustBePresent(Message message) {
        return !message.getCachedContactInfo().isUnmatched();
    }

}
