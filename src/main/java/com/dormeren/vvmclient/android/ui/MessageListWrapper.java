/*
 * Base for list rows that act on their first message when clicked.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;

import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;

public abstract class MessageListWrapper
extends MessageViewWrapper {

protected MessageListWrapper(Context context, int layoutResId) {
super(context, layoutResId);
}

public boolean handleItemClick() {
// trigger the main action of the first message
MessageAction action = MessageActionPolicyResolver.getMainAction(mContext, mMessages.get(0));
action.apply();
return true;
}

}
