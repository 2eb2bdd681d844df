/*
 * Marks the selected messages as read in memory and, when commit is true, in storage. Returns how
 * many storage updates succeeded.
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.Message;

public class MarkAsRead extends MultiMessageAction {


    @Override
    protected int doApply(boolean commit) {
        int impacted = 0;
        for (Message message : mMessages) {
            // The notification is cancelled for empty call capture messages, whatever their prior
            // status.
            if (Message.Type.X_EMPTY_CALL_CAPTURE == message.getType())
                NewMessageNotification.cancelNotification();
            
            message.setStatus(Message.Status.READ);
            
            if (commit && message.updateInStorage())
                impacted++;
        }
        return impacted;
    }

    @Override
    boolean mustBePresent(Message message) {
        // Adds to the superclass condition that the message must still be unread.
        return super.mustBePresent(message)
                && Message.Status.UNREAD == message.getStatus();
    }
}
