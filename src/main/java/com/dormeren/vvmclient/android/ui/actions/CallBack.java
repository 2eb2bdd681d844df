/*
 * Opens the dialer prefilled with a message sender's number; the action is offered for every
 * message.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;

public class CallBack extends SingleMessageAction {
    private static final String TEL_URI_PREFIX = "tel:";

    @Override
    protected void doApply(Message message) {
        Uri phoneNumberUri = null;

        String phoneNumber = message.getSender();
        String unknownCaller = mContext
                .getString(R.string.operator_anonymous_sender);

        // A null, empty or anonymous sender leaves the URI null, so the dialer opens with no
        // number.
        if (phoneNumber != null && phoneNumber.length() > 0
                && !phoneNumber.equalsIgnoreCase(unknownCaller))
            phoneNumberUri = Uri.parse(TEL_URI_PREFIX + phoneNumber);

        Intent callBackIntent = new Intent(Intent.ACTION_DIAL, phoneNumberUri);
        mContext.startActivity(callBackIntent);
    }

    @Override
    public boolean mustBePresent(Message message) {
        return true;
    }

}
