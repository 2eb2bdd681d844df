/*
 * Opens the platform contact editor prefilled with the sender of one message. The action is
 * offered only when that sender matches no stored contact. In read-only mode it shows a warning
 * dialog instead.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactAPI;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class AddNewContact extends SingleMessageAction {

    @Override
    protected void doApply(Message message) {
        if (VVMApplication.readOnlyMode()) {
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_warn_read_only_title)
                    .setMessage(R.string.action_warn_read_only_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            Intent newContactIntent;
            // From ECLAIR on, the insert-or-edit intent with the contact item type lets the user
            // add to a new or existing contact; older releases insert directly at the contact URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                newContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                newContactIntent.setType(ContactAPI.getAPI()
                        .getAPIContactItemType());
            } else {
                newContactIntent = new Intent(Intent.ACTION_INSERT, ContactAPI
                        .getAPI().getAPIContactUri());
            }
            newContactIntent.putExtra("exit_on_sent", true);
            String sender = message.getSender();
            String phoneNumberParam = ContactAPI.getAPI()
                    .getAPIContactPhoneNumberParam();

            // A missing sender, or the anonymous-sender label compared case-insensitively, is
            // replaced by an empty number so the label text never lands in the phone field.
            if (sender == null || sender.equalsIgnoreCase(mContext
                    .getString(R.string.operator_anonymous_sender))) {
                sender = "";
            }

            newContactIntent.putExtra(phoneNumberParam, sender);

            mContext.startActivity(newContactIntent);
        }
    }

    @Override
    public boolean mustBePresent(Message message) {
        return message.getCachedContactInfo().isUnmatched();
    }

}
