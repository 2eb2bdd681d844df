/*
 * Fills one message list row from a message group. updateMessages stores the cursor's current
 * group and its messages, and updateView must follow it because it reads mGroup. A group that is
 * not a single-item group shows a stack indicator and the group summary, while a single message
 * can show favorite and soon-deleted markers and its duration. Unread messages anywhere in the
 * group switch the row to the bold look and the second background. A click on a row holding more
 * than one message is not handled here.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.common.android.tools.DateTimeUtils;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.MessageGroup;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.tools.PhoneNumberUtil;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * A list item implementation with a specific look.
 */
public class MessageListGroup extends MessageListWrapper {

	private final ImageView mPictureView;
	private final TextView mNameView;
	private final TextView mCountersView;
	private final TextView mDateView;
	private final ImageView mSoonDeletedView;
	private final ImageView mIndicatorView;
	private final ImageView mMsgTypeView;
	final TextView mPhoneTypeView;
	private final TextView mTextView;

	/**
	 * Set only by updateMessages, and dereferenced by updateView.
	 */
	private MessageGroup mGroup = null;

	public MessageListGroup(Context context) {
		super(context, R.layout.messagelist_group);

		mPictureView = (ImageView) mRoot
				.findViewById(R.id.messagelist_item_contact_picture);
		mNameView = (TextView) mRoot
				.findViewById(R.id.messagelist_item_sender_txt);
		mCountersView = (TextView) mRoot
				.findViewById(R.id.messagelist_item_summary_txt);
		mDateView = (TextView) mRoot
				.findViewById(R.id.messagelist_item_date_txt);
		mSoonDeletedView = (ImageView) mRoot
				.findViewById(R.id.messagelist_item_soon_deleted_indicator);
		mIndicatorView = (ImageView) mRoot
				.findViewById(R.id.messagelist_item_indicator);
		mPhoneTypeView = (TextView) mRoot
				.findViewById(R.id.messagelist_item_phonetype_txt);
		mMsgTypeView = (ImageView) mRoot
				.findViewById(R.id.messagelist_item_messageType_indicator);
		mTextView = (TextView) mRoot
				.findViewById(R.id.messagelist_item_text);
	}

	/**
	 * Handles the item click.
	 */
	public boolean handleItemClick() {
		// Returning false for a multi-message row leaves the click unhandled; a single message
		// goes to the superclass handling.
		if (1 < mMessages.size()) {
			return false;
		} else {
			return super.handleItemClick();
		}

	}

	public final void updateMessages(Cursor cursor) {
		mGroup = ((MessageGroupCursor) cursor).getCurrent();
		mMessages = mGroup.getMessages();
	}

	public final void updateView(Cursor cursor) {

		final Message msg = getMessage();
		final boolean group = !mGroup.isSingleItemGroup();

		// date
		mDateView.setText(DateTimeUtils.formatRelativeDate(mContext,
				msg.getDepositDate()));

		// soon deleted message
		if (group) {
			mSoonDeletedView.setVisibility(View.GONE);
		} else {
			// A single message shows the marker only when the configuration enables it and also
			// judges this message soon to be deleted.
			mSoonDeletedView
					.setVisibility(mConf.isShowSoonDeletedIndicator()
							&& mConf.isSoonDeleted(msg) ? View.VISIBLE
							: View.GONE);
		}

		// indicator
		if (group) {
			// The stack icon takes precedence, so a group whose header is tagged "favorites" still
			// shows the stack.
			mIndicatorView.setImageResource(R.drawable.messagelist_item_stack);
			mIndicatorView.setVisibility(View.VISIBLE);
		} else if ("favorites".equals(msg.getTag())
				&& mConf.isShowFavoriteIndicator()) {
			mIndicatorView
					.setImageResource(R.drawable.messagelist_item_favorite);
			mIndicatorView.setVisibility(View.VISIBLE);
		} else {
			mIndicatorView.setVisibility(View.GONE);
		}

		// bg
		final boolean newMsgs = mGroup.hasUnreads();
		// hasUnreads covers the whole group, so one unread message makes the row bold and gives it
		// the second background.
		mRoot.setBackgroundResource(newMsgs ? R.drawable.list_item_bg2
				: R.drawable.list_item_bg1);

		// typeface
		final int newMsgsTypeface = newMsgs ? Typeface.BOLD : Typeface.NORMAL;

		mDateView.setTypeface(Typeface.DEFAULT, newMsgsTypeface);
		mNameView.setTypeface(Typeface.DEFAULT, newMsgsTypeface);
		mPhoneTypeView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);

		// contact and number
		ContactWrapper info = msg.getCachedContactInfo();
		final boolean hasSrcContact = !info.isUnmatched();
		mNameView.setText(PhoneNumberUtil.getDisplayFormatedPhoneNumber(info
				.getDisplayName()));

		// The default text is a space plus the resource string. For a matched contact with the
		// label "Work", it becomes " - Work".
		String srcType = info.getLabel();
		mPhoneTypeView.setText(" "
				+ mContext.getString(R.string.messagelist_item_phonetype_text));
		mPhoneTypeView.setVisibility(View.VISIBLE);
		if (hasSrcContact && srcType != null && srcType.length() > 0) {
			mPhoneTypeView.setText(" - " + info.getLabel());
		}

		// message type
		mMsgTypeView.setVisibility(View.VISIBLE);
		if (msg.getType() == Message.Type.VOICE) {
			mMsgTypeView
					.setImageResource(R.drawable.message_type_voice_mail_icon);
		} else if (msg.getType() == Message.Type.X_VOICE_INFOTAINMENT) {
			mMsgTypeView
					.setImageResource(R.drawable.message_type_infotainment_icon);
		} else if (msg.getType() == Message.Type.X_EMPTY_CALL_CAPTURE) {
			mMsgTypeView
					.setImageResource(R.drawable.message_type_missed_call_icon);
		}

		// text message
		if (!(msg.getText() == null) && msg.getText().trim().length() != 0) {
			// Text is shown only when it is non-null and not blank after trimming, so "  " hides
			// the view.
			mTextView.setText(msg.getText());
			mTextView.setVisibility(View.VISIBLE);
		} else
			mTextView.setVisibility(View.GONE);

		// picture
		if (VVMApplication.getConfiguration().isShowContactPicture()) {
			// When pictures are enabled, an unmatched sender or a contact without an image gets
			// the placeholder picture.
			if (hasSrcContact) {
				Bitmap contactPict = info.getImage();
				if (contactPict == null) {
					mPictureView.setImageResource(R.drawable.no_contact_picture);
				} else {
					mPictureView.setImageBitmap(contactPict);
				}
			} else {
				mPictureView.setImageResource(R.drawable.no_contact_picture);
			}
			mPictureView.setVisibility(View.VISIBLE);
		} else {
			mPictureView.setVisibility(View.GONE);
		}

		// summary / duration
		final Message.Type type = msg.getType();

		String summary;

		// Groups and missed calls show the group's summary string. Other single messages show
		// their duration, cast to int seconds and formatted. Either result goes through
		// Html.fromHtml, so it may carry markup.
		if (group) {
			summary = mGroup.getSummaryString();
		} else if (Message.Type.X_EMPTY_CALL_CAPTURE == type) {
			summary = mGroup.getSummaryString();
		} else {
			summary = DateTimeUtils.secondsToString((int) msg.getDuration());
		}
		mCountersView.setText(Html.fromHtml(summary));
	}
}
