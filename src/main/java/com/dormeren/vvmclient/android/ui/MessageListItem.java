/*
 * Shows one voicemail message as a list row, built from the inflated messagelist_item layout. The
 * parent wrapper's update calls updateMessages first, which takes the current message from the
 * group's children cursor. It then computes the allowed actions and calls updateView. updateView
 * styles the row from that message alone: read state, type icon, soon-deleted and favorite
 * markers, a type/duration line and a relative deposit date.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.DateTimeUtils;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.MessageGroup;

public class MessageListItem extends MessageListWrapper {

  final static public String[] MESSAGE_QUERY_FIELDS =
    new String[] {
      "_id",
      "MESSAGE_ID",
      "MESSAGE_UID",
      "SENDER",
      "DEPOSIT_DATE",
      "STATUS",
      "TYPE",
      "TAG",
      "VTCTEXT",
      "VTCREQUESTING",
      "LIFETIME",
      "NEW_LIFETIME",
      "FILE",
      "DURATION",
      "SYNC"
    };

  final private TextView mMessageInfoText;
  final private TextView mDateText;
  final private ImageView mTypeIndicator;
  final private ImageView mSoonDeletedIndicator;
  final private ImageView mFavoriteIndicator;

  /**
   * Each child view is looked up once here, so updateView only has to set the views, not find
   * them.
   */
  public MessageListItem(Context context) {
    super(context, R.layout.messagelist_item);
    mMessageInfoText = (TextView) mRoot.findViewById(R.id.messagelist_item_message_info_txt);
    mDateText = (TextView) mRoot.findViewById(R.id.messagelist_item_date_txt);
    mTypeIndicator = (ImageView) mRoot.findViewById(R.id.messagelist_item_type_indicator);
    mSoonDeletedIndicator =
      (ImageView) mRoot.findViewById(R.id.messagelist_item_soon_deleted_indicator);
    mFavoriteIndicator = (ImageView) mRoot.findViewById(R.id.messagelist_item_favorite_indicator);
  }

  @Override
  protected void updateMessages(Cursor currentCursor) {
    // The cursor must be a MessageGroup.ChildrenCursor; any other cursor type fails this cast with
    // a ClassCastException.
    MessageGroup.ChildrenCursor c = (MessageGroup.ChildrenCursor) currentCursor;
    // Clearing first keeps exactly one message per row, so getMessage() and mMessages.get(0) in
    // the click handler both mean this row's message.
    mMessages.clear();
    mMessages.add(c.getCurrent());
  }

  @Override
  protected void updateView(Cursor unusedCursor) {
    Message msg = getMessage();
    // Every message that is not READ counts as unread and gets the second background and bold
    // text, so rows with other statuses also stand out.
    final boolean isRead = Message.Status.READ == msg.getStatus();
    // set UI background
    mRoot.setBackgroundResource(isRead ? R.drawable.list_item_bg1 : R.drawable.list_item_bg2);
    // set new message indicator
    mMessageInfoText.setTypeface(Typeface.DEFAULT, isRead ? Typeface.NORMAL : Typeface.BOLD);
    mDateText.setTypeface(Typeface.DEFAULT, isRead ? Typeface.NORMAL : Typeface.BOLD);
    // set message type indicator
    mTypeIndicator.setImageResource(msg.getType().getIconId());
    // set soon-deleted indicator
    mSoonDeletedIndicator
      .setVisibility(mConf.isShowSoonDeletedIndicator() && mConf.isSoonDeleted(msg) ? View.VISIBLE
        : View.GONE);
    // set favorite indicator
    mFavoriteIndicator
      .setVisibility(mConf.isShowFavoriteIndicator() && "favorites".equals(msg.getTag()) ? View.VISIBLE
        : View.GONE);

    // set text : empty call captures show only their type, without duration
	String textMessageInfo;
    Message.Type type = msg.getType();
    // For example, a message whose type is not an empty call capture and whose duration is 42
    // seconds gets the message_type_and_duration format filled with its type text and
    // secondsToString(42). The duration is cast to int first.
    if(Message.Type.X_EMPTY_CALL_CAPTURE == type){
    	textMessageInfo = mContext.getString(msg.getType().getTextId());
    }
    else {
    	textMessageInfo =  mContext.getString(R.string.message_type_and_duration, mContext
                    .getString(type.getTextId()), DateTimeUtils.secondsToString((int) msg.getDuration()));
    }
    mMessageInfoText.setText(textMessageInfo);
    mDateText.setText(DateTimeUtils
      .formatRelativeDate(mContext, msg.getDepositDate()));
  }
}
