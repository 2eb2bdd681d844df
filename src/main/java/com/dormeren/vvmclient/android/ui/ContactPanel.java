/*
 * Builds the consult panel that shows one message group, reduced to its header message, with
 * sender details, the media panel, swipe hints and action buttons. The constructor looks up the
 * views and wires the listeners. updateMessages keeps the group's header message, which updateView
 * reads through getMessage to fill the views and store a MessageAction as the tag of each action
 * button; the shared click listener later applies that tag. Audio interruptions reported by
 * AudioMonitor disable the speaker button and media bar until audio comes back. The nested Adapter
 * creates one panel per cursor row, remembers the deposit date of the last bound row, and can hold
 * back cursor change notifications.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.common.android.ui.toolkit.SmartUpdateAdapter;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;

import java.util.ArrayList;

public class ContactPanel extends MessageViewWrapper {

	private final ImageButton mCallBackButton;
	private final ImageButton mMoveToButton;
	private final ImageButton mContactButton;
	private final ImageButton mSendSMSButton;
	final MediaPanel mMediaPanel;
	private final TextView mSenderText;
	private final TextView mNumberText;
	private final TextView mSwipeText;
	private final ImageView mSwipeLeftIcon;
	private final ImageView mSwipeRightIcon;
	final ToggleButton mSpeakerButton;
	private final ImageButton mMoreOptionsButton;

	public static final String[] MESSAGE_QUERY_FIELDS = { "_id",
			"SENDER", "DEPOSIT_DATE",
			"STATUS", "TYPE",
			"TAG", "LIFETIME",
			"NEW_LIFETIME", "FILE",
			"SYNC" };
	
	/**
	 * Both callbacks post their view changes through mRoot, so the changes run on the UI thread
	 * whatever thread reports the audio state.
	 */
	private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener() {
		@Override
		public void onInterrupted() {
			ContactPanel.this.mRoot.post(new Runnable() {
				@Override
				public void run() {
					mSpeakerButton.setEnabled(false);
					mMediaPanel.getMediaBar().pauseAndDisable();
				}
			});
		}

		@Override
		public void onBackFromInterrupt() {
			ContactPanel.this.mRoot.post(new Runnable() {
				@Override
				public void run() {
					mSpeakerButton.setEnabled(true);
					mMediaPanel.getMediaBar().enableBack();
					// After an interruption the speaker routing is taken again from the saved
					// configuration rather than from the toggle state.
					mMediaPanel.getMediaBar().useLoudSpeaker(
							mConf.isSpeakerPhoneOn());
				}
			});
		}
	};

	public ContactPanel(Context context) {
		super(context, R.layout.messageconsult_panel);

		// Each new panel registers its own listener when it is built, so every panel reacts to
		// interruptions.
		AudioMonitor.getInstance().registerListener(mMonitor);
		mCallBackButton = (ImageButton) mRoot
				.findViewById(R.id.action_bar_call_back_btn);
		mContactButton = (ImageButton) mRoot
				.findViewById(R.id.contact_bar_contact_btn);
		mMoreOptionsButton = (ImageButton) mRoot
				.findViewById(R.id.action_bar_more_options_btn);
		mMoveToButton = (ImageButton) mRoot
				.findViewById(R.id.action_bar_move_to_btn);
		mSendSMSButton = (ImageButton) mRoot
				.findViewById(R.id.action_bar_send_sms_btn);

		mMediaPanel = (MediaPanel) mRoot
				.findViewById(R.id.messageconsult_media_panel);
		mSenderText = (TextView) mRoot
				.findViewById(R.id.contact_bar_sender_txt);
		mNumberText = (TextView) mRoot
				.findViewById(R.id.contact_bar_sender_num_txt);

		mSwipeText = (TextView) mRoot
				.findViewById(R.id.messageconsult_swipe_indication);
		mSwipeLeftIcon = (ImageView) mRoot
				.findViewById(R.id.messageconsult_swipe_indication_left);
		mSwipeRightIcon = (ImageView) mRoot
				.findViewById(R.id.messageconsult_swipe_indication_right);

		mSpeakerButton = (ToggleButton) mRoot
				.findViewById(R.id.action_bar_speaker_btn);
		// The choice goes to the media bar at once and is saved in mConf, which updateView and
		// onBackFromInterrupt read when they restore the routing.
		mSpeakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean on = ((Checkable) v).isChecked();
				mMediaPanel.getMediaBar().useLoudSpeaker(on);
				mConf.setSpeakerPhoneStatus(on);
			}
		});

		mMoreOptionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRoot.showContextMenu();
			}
		});
		// These four buttons share one listener that applies whatever MessageAction updateView
		// stored as the button's tag, so updateView must run before a click means anything.
		mCallBackButton.setOnClickListener(mButtonBarClickListener);
		mSendSMSButton.setOnClickListener(mButtonBarClickListener);
		mMoveToButton.setOnClickListener(mButtonBarClickListener);
		mContactButton.setOnClickListener(mButtonBarClickListener);
	}

	public void startMediaPlayBack() {
		mMediaPanel.getMediaBar().startPlayBack();
	}

	public void stopMediaPlayBack() {
		mMediaPanel.getMediaBar().stopPlayBack();
	}

	@Override
	public void updateMessages(Cursor cursor) {
		// Only the group's header message is kept, so the panel always shows exactly one message.
		// Its contact info is refreshed here, before updateView reads it with getFreshContactInfo.
		mMessages.clear();
		Message msg = ((MessageGroupCursor) cursor).getCurrent()
				.getHeaderMessage();
		msg.refreshContactInfo();
		mMessages.add(msg);
	}

	@Override
	public void updateView(Cursor cursor) {

		final Message msg = getMessage();
		ContactWrapper info = msg.getFreshContactInfo();

		// The display name goes through Html.fromHtml, so markup in it is rendered instead of
		// shown as tags.
		mSenderText.setText(Html.fromHtml(info.getDisplayName()));

		// An unmatched sender hides the number line. Otherwise, a label such as "Mobile" is
		// combined with the phone number through the format string, and the phone number is shown
		// alone when the label is null or empty.
		if (info.isUnmatched()) {
			mNumberText.setVisibility(View.GONE);
		} else {
			String srcType = info.getLabel();
			String num;
			if (srcType != null && srcType.length() > 0) {
				num = mContext.getString(
						R.string.messageconsult_type_and_number_text, srcType,
						info.getPhone());
			} else {
				num = info.getPhone();
			}
			mNumberText.setText(num);
			mNumberText.setVisibility(View.VISIBLE);
		}

		mMediaPanel.setMessage(msg);

		// Call back, send sms and more options buttons are disabled for a missed call and enabled
		// otherwise, as the panel may have shown a missed call before
		boolean missedCall = msg.getType().equals(Message.Type.X_EMPTY_CALL_CAPTURE);
		mCallBackButton.setEnabled(!missedCall);
		mSendSMSButton.setEnabled(!missedCall);
		mMoreOptionsButton.setEnabled(!missedCall);

		// Both flags come from operator resources; when a flag is false, that indicator is left
		// exactly as it was.
		boolean showText = mContext.getResources().getBoolean(
				R.attr.operator_show_swipe_indication_text);
		boolean showIcon = mContext.getResources().getBoolean(
				R.attr.operator_show_swipe_indication_icon);

		// The single-row case is tested first because one row is both first and last. With three
		// rows, position 0 shows the swipe-left text and right icon, position 2 the swipe-right
		// text and left icon, and position 1 both icons.
		if (1 == cursor.getCount()) {
			if (showText) {
				mSwipeText.setText(null);
			}
			if (showIcon) {
				mSwipeLeftIcon.setVisibility(View.GONE);
				mSwipeRightIcon.setVisibility(View.GONE);
			}
		} else if (cursor.isFirst()) {
			if (showText) {
				mSwipeText.setText(R.string.messageconsult_swipe_left);
			}
			if (showIcon) {
				mSwipeRightIcon.setVisibility(View.VISIBLE);
				mSwipeLeftIcon.setVisibility(View.GONE);
			}
		} else if (cursor.isLast()) {
			if (showText) {
				mSwipeText.setText(R.string.messageconsult_swipe_right);
			}
			if (showIcon) {
				mSwipeLeftIcon.setVisibility(View.VISIBLE);
				mSwipeRightIcon.setVisibility(View.GONE);
			}
		} else {
			if (showText) {
				mSwipeText.setText(R.string.messageconsult_swipe_both);
			}
			if (showIcon) {
				mSwipeLeftIcon.setVisibility(View.VISIBLE);
				mSwipeRightIcon.setVisibility(View.VISIBLE);
			}
		}

		// The toggle is resynced from the configuration on every bind. During an interruption the
		// panel is disabled the same way onInterrupted does it; otherwise the saved routing is
		// applied to the media bar.
		boolean speaker = mConf.isSpeakerPhoneOn();
		mSpeakerButton.setChecked(speaker);

		if (AudioMonitor.getInstance().isInInterrupt()) {
			mSpeakerButton.setEnabled(false);
			mMediaPanel.getMediaBar().pauseAndDisable();
		} else {
			mMediaPanel.getMediaBar().useLoudSpeaker(speaker);
		}

		// The sender contact will be shown as a button
		MessageAction senderAction = MessageActionPolicyResolver.filterGroup(
				mActions, R.id.action_group_contact).get(0);

		// The first action of the contact group backs the contact button, and get(0) needs that
		// group to be non-empty. A contact picture replaces the action icon when one exists.
		Bitmap contactPict = info.getImage();
		if (contactPict == null) {
			mContactButton.setImageDrawable(senderAction.getIcon());
		} else {
			mContactButton.setImageBitmap(contactPict);
		}
		mContactButton.setTag(senderAction);
		senderAction.alreadyUsed(true);

		// all buttons implementing reply => CallBack and SendSMS
		ImageButton replyButtons[] = { mCallBackButton, mSendSMSButton };

		// Reply actions are matched to buttons by position: the first goes to call back, the
		// second to send SMS, so the reply group must hold at least two actions.
		int count = 0;
		ArrayList<MessageAction> replyActions = MessageActionPolicyResolver
				.filterGroup(mActions, R.id.action_group_reply);
		for (ImageButton b : replyButtons) {
			MessageAction a = replyActions.get(count++);
			b.setImageDrawable(a.getIcon());
			b.setVisibility(View.VISIBLE);
			b.setTag(a);
			a.alreadyUsed(true);
		}

		// finally the move to button
		MessageAction moveToAction = MessageActionPolicyResolver
				.filterGroup(mActions, R.id.action_group_move_to).get(0);

		// With no icon, the move-to button is made INVISIBLE, which keeps its layout space, and
		// its tag is cleared. Otherwise it is enabled unless the action says it shall be disabled.
		if (moveToAction.getIcon() == null) {
			mMoveToButton.setVisibility(View.INVISIBLE);
			mMoveToButton.setTag(null);
		} else {
			mMoveToButton.setImageDrawable(moveToAction.getIcon());
			mMoveToButton.setVisibility(View.VISIBLE);
			mMoveToButton.setTag(moveToAction);
			mMoveToButton.setEnabled(!moveToAction.shallBeDisabled());
			// mark as already used
			moveToAction.alreadyUsed(true);
		}

		// The listener is replaced on every bind and captures the current msg. When playback
		// reaches the configured threshold, the message is marked read through applyNoUpdate if
		// the resolver returns a mark action.
		mMediaPanel.getMediaBar().setThresholdReachedListener(
				new MediaBar.ThresholdReachedListener() {
					@Override
					public boolean onThresholdReached() {
						MessageAction mark = MessageActionPolicyResolver
								.getMarkAsRead(mContext, msg);

						if (mark != null) {
							mark.applyNoUpdate();
						}
						return true;
					}
				}, mConf.getMarkReadThreshold());
	}

	/**
	 * Wraps a CursorAdapter in a SmartUpdateAdapter that has no source. shallMoveForwardFrom is
	 * true when the given cursor's header message is newer than the last bound one; since mDate
	 * starts at -1, any non-negative date counts as newer before the first bind.
	 */
	public static final class Adapter extends SmartUpdateAdapter {

		/**
		 * While true, onContentChanged in the inner adapter drops cursor change notices. Clearing
		 * the flag does not replay changes missed meanwhile.
		 */
		boolean mBlockNotif = false;

		public Adapter(Context context, Cursor cursor) {
			// no need for source so passing direct the message adapter
			super(null);
			setWrappedAdapter(new CursorAdapter(context, cursor));
		}

		@Override
		public boolean shallMoveForwardFrom(Object cursor) {
			return ((MessageGroupCursor) cursor).getCurrent()
					.getHeaderMessage().getDepositDate() > ((CursorAdapter) mAdapter).mDate;
		}

		public void blockUpdateNotifications() {
			mBlockNotif = true;
		}

		public void allowUpdateNotifications() {
			mBlockNotif = false;
		}

		private class CursorAdapter extends android.widget.CursorAdapter {
			long mDate = -1;

			CursorAdapter(Context context, Cursor c) {
				// The third argument turns on auto-requery, so changes to the cursor's data reach
				// onContentChanged.
				super(context, c, true);
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				// Each row gets a fresh panel, and its root view is returned. bindView finds that
				// panel again through getFromView.
				return new ContactPanel(context).getView();

			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {

				((ContactPanel) MessageViewWrapper.getFromView(view))
						.update(cursor);
				// Records the date of the row bound most recently, not the highest date seen.
				mDate = ((MessageGroupCursor) cursor).getCurrent()
						.getHeaderMessage().getDepositDate();
			}

			@Override
			protected void onContentChanged() {
				if (!mBlockNotif)
					super.onContentChanged();
			}
		}
	}

	private final View.OnClickListener mButtonBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((MessageAction) view.getTag()).apply();
		}
	};
}
