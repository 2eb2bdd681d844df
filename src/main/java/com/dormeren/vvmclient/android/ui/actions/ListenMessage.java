/*
 * Opens the consultation screen for one message from a MessageList host.
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.MessageList;

public class ListenMessage extends SingleMessageAction {

    @Override
    protected void doApply(Message message) {
        // The cast holds when mustBePresent was checked first, since it requires a MessageList
        // context; empty call captures are also excluded there.
        MessageList activity = (MessageList) mContext;
        activity.launchMessageConsultationActivity(message);
    }

    @Override
    boolean mustBePresent(Message message) {
        return (mContext instanceof MessageList)
                && (Message.Type.X_EMPTY_CALL_CAPTURE != message.getType());
    }

}
