/*
 * Shows one voicemail message taken from the launching intent: its sender's contact details,
 * deposit date, audio in a media bar, an optional voice-to-text transcript and action buttons
 * whose MessageAction objects come from MessageActionPolicyResolver. onCreate wires the parts that
 * do not change, and updateViewOnResume rebuilds the state-dependent views, both from onResume and
 * after a sync ends through mDetailActivityCallback. Transcription requests go to the bound
 * IMainService. When no service is bound, the request is kept in mServiceRequestType and replayed
 * by mHandler once the service connects, and results reach the same handler through mCallback. A
 * proximity sensor listener dims the window and swallows touches while something is near and the
 * speakerphone is off, and wipe broadcasts close the activity.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactAPI;
import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.common.android.tools.DateTimeUtils;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.notification.V2TErrorNotivication;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.PhoneNumberUtil;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;

import java.util.ArrayList;

public class MessageDetailActivity extends Activity implements View.OnClickListener, SensorEventListener {
    private static final String TAG = VVMApplication.getApplicationTag() + GreetingActivity.class.getSimpleName();

    /**
     * Text size applied to the buttons of the more-options dialog by updateFavBtn and
     * updateMoveBackFromTrashBtn.
     */
    private static final int TEXT_SIZE_IN_MORE_OPTION = 17;

    /**
     * Window brightness used while the proximity sensor reports something near, as a fraction of
     * full brightness: 0.05 is 5%.
     */
    private static final float DIM_SCREEN_BRIGHTNESS = 0.05f;

    private MediaBar mMediaBar = null;
    private Message mMsg = null;

    private ImageView mV2tGetTextImageBtn;
    private TextView mV2tTextView;

    /**
     * Kept in a field so that mMoreOptionActionListener and the cancel button can close the dialog
     * that the more-options click created last.
     */
    private Dialog dialog = null;

    /**
     * Request to replay once the service connects. mHandler acts only on
     * SERVICE_REQUEST_TRANSCRIPTION and ignores any other value, including the initial 0.
     */
    private int mServiceRequestType = 0;
    private final int SERVICE_REQUEST_TRANSCRIPTION = 1;
    /**
     * Also used as the msg.what of the handler message that carries a transcription result, so it
     * must differ from VVMApplication.SERVICE_STATUS_CONNECTED.
     */
    private final int SERVICE_REQUEST_UPDATEVIEW = 2;

    private final ErrorHandler mErrorHandler = new ErrorHandler(this);

    /**
     * Cleared by performAutoPlayback so that automatic playback happens on the first onResume
     * only, not on every return to the activity.
     */
    private boolean isFirstEnter = true;
    
    /**
     * True while the last proximity reading was exactly zero. It is read by dispatchTouchEvent
     * and, being static, is shared by every instance of this activity.
     */
    public static boolean isDetected = false;
    
    public SensorManager sensorManager;
	public Sensor         proximitySensor;
    
    Window mywindow;
    
    /**
     * Brightness as a window fraction from 0 to 1, restored when the sensor reports a non-zero
     * distance; a setting of 255 gives 1.0.
     */
    float oldBrightness;

    /**
     * Actions permitted for mMsg, computed once in onCreate; every button setup looks up its
     * action in this list by resource id.
     */
    ArrayList<MessageAction> mAllowedActions;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View viewToLoad = LayoutInflater.from(this).inflate(R.layout.msg_detail, null);
        setContentView(viewToLoad);
        
		// A device without a proximity sensor only gets a log line; the rest of the screen still
		// works.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximitySensor == null) {
			Log.v(TAG,"can't get proximity sensor");	
		}
		
		mywindow = getWindow();
		        
        mV2tGetTextImageBtn = (ImageView) findViewById(R.id.msg_detail_v2t);
        mV2tTextView = (TextView) findViewById(R.id.msg_v2t_text);
        mV2tTextView.setVerticalScrollBarEnabled(true);
        mV2tTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mMediaBar = (MediaBar) findViewById(R.id.msg_detail_media_panel);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The message travels serialized under the "MESSAGE_OBJ" extra; everything below reads
            // mMsg.
            mMsg = (Message) bundle.getSerializable("MESSAGE_OBJ");
            mMsg.updateContentValues();
        }

        // Registered here and unregistered in onDestroy, so the activity can be closed while it
        // exists.
        IntentFilter intentFilterForWipe = new IntentFilter();
        intentFilterForWipe.addAction("bcast_action_wipe");
        intentFilterForWipe.addAction("bcast_action_empty_wipe");
        registerReceiver(mOnWipeReceiver, intentFilterForWipe);

        // Must run after mMsg is read and before updateViewOnCreate, whose button setup filters
        // this list.
        mAllowedActions = new MessageActionPolicyResolver(this, mMsg).getAllowedActions();

        updateViewOnCreate();

        MediaController.registerForVolumeControl(this);
        VVMApplication.setMenuKey(this);

        // This registration is paired with the unregister call in onDestroy, so sync callbacks
        // stop once the activity is gone. Without a bound service nothing is registered.
        try {
            IMainService iService = VVMApplication.getIService();
            if (iService != null)
                iService.registerToServiceUpdates(mDetailActivityCallback);
        } catch (RemoteException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Service::registerToServiceUpdates - remote exception:\n" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Stores the callback action as the button tag; mActionListener later reads the tag and calls
     * apply. The result of filterAction is used without a null check, so this relies on the
     * callback action being present in mAllowedActions.
     */
    private void updateCallbackBtn() {
        Button callbackBtn = (Button) findViewById(R.id.msg_detail_callback);
        callbackBtn.setEnabled(true);
        MessageAction msgAction;
        msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
                R.id.action_callback);
        msgAction.setContext(this);
        callbackBtn.setTag(msgAction);
        callbackBtn.setOnClickListener(mActionListener);
    }

    /**
     * Same pattern as updateCallbackBtn, using the send-SMS action, which must likewise be present
     * in mAllowedActions.
     */
    private void updateSendSMSBtn() {
        Button smsBtn = (Button) findViewById(R.id.msg_detail_sms);
        smsBtn.setEnabled(true);
        MessageAction msgAction;
        msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
                R.id.action_send_sms);
        msgAction.setContext(this);
        smsBtn.setTag(msgAction);
        smsBtn.setOnClickListener(mActionListener);
    }

    // redirect to contact if present or add contact if not
    private void setContactImageBtnAction() {
        final ImageView contactPic = (ImageView)findViewById(R.id.msg_detail_contact_icon);

        contactPic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // In read-only mode the click only shows a warning dialog and opens no contact
                // screen.
                if (VVMApplication.readOnlyMode()) {
                    new AlertDialog.Builder(MessageDetailActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.action_warn_read_only_title)
                            .setMessage(R.string.action_warn_read_only_msg)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                final String phoneNum = mMsg.getSender();
                // The cache entry is refreshed before lookup so the choice between editing and
                // adding uses current contact data.
                ContactCache.getInstance()
                    .refreshContact(phoneNum);
                final ContactWrapper c = ContactCache.getInstance()
                    .getContact(phoneNum);
                Intent contactIntent;

                // A non-null phone means the sender matches a contact, which is opened for editing
                // through the API contact URI plus the message's cached contact id.
                if (c.getPhone() != null) {
                    // query in ContactStorage the good contact and redirect
                    // user to contact on click
                    contactIntent = new Intent(Intent.ACTION_EDIT,
                            Uri.withAppendedPath(ContactAPI.getAPI()
                                    .getAPIContactUri(),
                                    Long.toString(mMsg.getCachedContactInfo().getId())));
                } else {
                    // add the sender number and redirect user to add a contact

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) { // android 2.0
                        // From Android 2.0, ACTION_INSERT_OR_EDIT with the contact item type lets
                        // the user add the number to a new or existing contact; older versions get
                        // a plain insert on the contact URI.
                        contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        contactIntent.setType(ContactAPI.getAPI().getAPIContactItemType());
                    } else {
                        contactIntent = new Intent(Intent.ACTION_INSERT, ContactAPI.getAPI().getAPIContactUri());
                    }
                    String name = mMsg.getSender();
                    String apiContactPhoneNumberParam = ContactAPI.getAPI().getAPIContactPhoneNumberParam();
                    // The anonymous-sender label is replaced by an empty string so it is not put
                    // into the new contact as a phone number.
                    if (name.equalsIgnoreCase(getString(R.string.operator_anonymous_sender))) {
                        name = "";
                    }
                    contactIntent.putExtra(apiContactPhoneNumberParam, name);
                }

                contactIntent.putExtra("exit_on_sent", true);

                startActivity(contactIntent);
            }
        });
    }

    /**
     * Uses the singular plural form (quantity 1) for the label. When moving back from trash is not
     * allowed, the button is hidden, so its null tag is never passed to the listener.
     */
    private void updateMoveBackFromTrashBtn(View v) {
        Button moveBackFromTrashBtn = (Button) v.findViewById(R.id.more_option_moveback);
        moveBackFromTrashBtn.setTextSize(TEXT_SIZE_IN_MORE_OPTION);
        String text = getResources().getQuantityString(
                R.plurals.action_untag_trash_text, 1, 1);
        moveBackFromTrashBtn.setText(text);
        MessageAction msgAction;
        msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
                R.id.action_remove_from_trash);
        if (msgAction == null) {
            moveBackFromTrashBtn.setVisibility(View.GONE);
        } else {
            msgAction.setContext(this);
        }
        moveBackFromTrashBtn.setTag(msgAction);
        moveBackFromTrashBtn.setOnClickListener(mMoreOptionActionListener);
    }

    /**
     * Prefers "add to favorites", falls back to "remove from favorites", and hides the button when
     * neither is allowed. In that case it returns before a tag or listener is set, so
     * mMoreOptionActionListener never sees a null action.
     */
    private void updateFavBtn(View v) {
        Button favBtn = (Button) v.findViewById(R.id.more_option_fav);
        favBtn.setTextSize(TEXT_SIZE_IN_MORE_OPTION);
        MessageAction msgAction;
        msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions, R.id.action_move_to_favorites);
        if (msgAction != null) {
            String text = getResources().getQuantityString(R.plurals.action_tag_favorites_text, 1, 1);
            favBtn.setText(text);
        } else {
            msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions, R.id.action_remove_from_favorites);
            if (msgAction == null) {
                favBtn.setVisibility(View.GONE);
                return;
            } else {
                favBtn.setText(getResources().getQuantityString(R.plurals.action_untag_favorites_text, 1, 1));
            }
        }
        msgAction.setContext(this);
        favBtn.setTag(msgAction);
        favBtn.setOnClickListener(mMoreOptionActionListener);
    }

    private void updateMoreOptionBtn() {
        ImageButton moreOptionButton = (ImageButton) findViewById(R.id.media_bar_options_btn);
        moreOptionButton.setVisibility(View.VISIBLE);
        moreOptionButton.setEnabled(true);

        // The options button is disabled for an untagged unread message, or for an expired message
        // tagged favorites or trash; otherwise a click opens the options dialog.
        if ((null == mMsg.getTag() && Message.Status.UNREAD == mMsg.getStatus()) ||
                (("favorites".equals(mMsg.getTag()) || "trash".equals(mMsg.getTag())) && mMsg.hasExpired())) {
            moreOptionButton.setEnabled(false);
        } else {
            moreOptionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View view = LayoutInflater.from(MessageDetailActivity.this).inflate(
                            R.layout.messageconsult_more_option_menu, null);
                    // A new dialog is built on each click and replaces the field. Being
                    // non-cancelable, it closes only through the cancel button or after an action
                    // is applied.
                    dialog = new Dialog(MessageDetailActivity.this, R.style.dialog);

                    dialog.setContentView(view);
                    dialog.setCancelable(false);

                    TextView title = (TextView) view.findViewById(R.id.pop_up_title);
                    title.setText(R.string.messagedetail_more_options_dialog_title);

                    updateFavBtn(view);
                    updateMoveBackFromTrashBtn(view);

                    Button cancelBtn = (Button) view.findViewById(R.id.more_option_cancel);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Callback and SMS buttons are wired only for a non-empty sender; with no sender they keep
     * their state from the layout.
     */
    private void updateViewOnCreate() {
        String phoneNum = mMsg.getSender();
        if (!TextUtils.isEmpty(phoneNum)) {
            updateCallbackBtn();
            updateSendSMSBtn();
        }

        updateDepositDateView();
    }

    private void updateDepositDateView() {
        // When formatting yields an empty string, the time view keeps its layout text.
        String date = DateTimeUtils.formatRelativeDate(this, mMsg.getDepositDate());
        if (!TextUtils.isEmpty(date)) {
            ((TextView) findViewById(R.id.msg_detail_time)).setText(date);
        }
    }

    public void onClick(View v) {
    }

    private void getTranscription() {
        try {
            IMainService iService = VVMApplication.getIService();

            // Without a bound service, the request is remembered and the service is started.
            // mHandler replays the request when it receives SERVICE_STATUS_CONNECTED.
            if (iService != null) {
                iService.getTranscription(mCallback, mMsg.getMessageUId());
            } else {
                mServiceRequestType = SERVICE_REQUEST_TRANSCRIPTION;
                VVMApplication.startService(mHandler);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Service::triggerSynchronization - remote exception:\n" + e.getLocalizedMessage());
        }
    }

    // Handle display after a sync
    MainServiceCallback mDetailActivityCallback = new MainServiceCallback() {
        // Sync start needs no view change; the progress bar is managed in onResume and on sync
        // end.
        public void onSyncStart() throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }

        // Reloads the message row by key on the UI thread, then refreshes the views. If the row is
        // gone, mMsg stays unchanged and the progress bar is left as it was.
        public void onSyncEnd() throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    // For a message key of 42 the selection is "_id=42".
                    String messageFilter = "_id=" + mMsg.getKey();
                    ContentResolver cr = getContentResolver();
                    Cursor tmpCursor = cr.query(VVMProvider.Messages.CONTENT_URI,
                            MessageListItem.MESSAGE_QUERY_FIELDS, messageFilter, null, null);
                    try {
                        if (tmpCursor.moveToFirst()) {
                            mMsg = Message.fromCursor(tmpCursor);
                            updateViewOnSyncEnd();
                        }
                    } finally {
                        // The cursor is closed in finally so it is released even if building the
                        // Message throws.
                        tmpCursor.close();
                    }
                }
            });
        }
    };

    private void updateViewOnSyncEnd() {
        ProgressBar btn = (ProgressBar) findViewById(R.id.refresh_progressbar);
        btn.setVisibility(View.GONE);
        updateViewOnResume();
    }

    /**
     * A media source is set only when the bar has none, so repeated refreshes from onResume or
     * sync end keep the current source. A message without a file clears the source.
     */
    private void updateMsgMedia() {
        if (!TextUtils.isEmpty(mMsg.getFile())) {
            if (!mMediaBar.hasMediaSource()) {
                Uri file = Uri.parse(mMsg.getFile());
                mMediaBar.setMediaSource(new MediaFile(file), mMsg);
            }
        } else {
            mMediaBar.setMediaSource(null, null);
        }
    }

    /**
     * With a transcript present it is shown and the request button hidden. Otherwise, in
     * user-demand mode, the button is hidden for partially synced, favorites or trash messages,
     * and shown but disabled while a request is pending (isV2TRequesting non-zero).
     */
    private void updateV2tview() {
        mV2tGetTextImageBtn.setVisibility(View.GONE);
        if (null != mMsg.getText()) {
            mV2tTextView.setVisibility(View.VISIBLE);
            mV2tTextView.setText(mMsg.getText());
            mV2tGetTextImageBtn.setVisibility(View.GONE);
        } else if (VVMApplication.getConfiguration().isUserDemandTextMessages()) {
            mV2tTextView.setVisibility(View.GONE);
            if (Message.SyncState.PARTIAL.equals(mMsg.getSynchronizationState()) || "favorites".equals(mMsg.getTag()) ||
                "trash".equals(mMsg.getTag())) {
                mV2tGetTextImageBtn.setVisibility(View.GONE);
            } else {
                mV2tGetTextImageBtn.setVisibility(View.VISIBLE);
                if (0L != mMsg.isV2TRequesting()) {
                    mV2tGetTextImageBtn.setEnabled(false);
                } else {
                    mV2tGetTextImageBtn.setEnabled(true);
                    mV2tGetTextImageBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Storage is checked before network. Each failure shows a toast and
                            // sends no request, so only an acceptable storage and network state
                            // reaches getTranscription.
                            int storageStatus = VVMApplication.checkStorage();
                            if (VVMApplication.STORAGE_ERROR_ABSENT == storageStatus) {
                                ToastManager.getInstance().shortToast(MessageDetailActivity.this,
                                        R.string.messagedetail_transcription_error_storage_absent_toast);

                            } else if (VVMApplication.STORAGE_ERROR_FULL == storageStatus) {
                                ToastManager.getInstance().shortToast(MessageDetailActivity.this,
                                        R.string.messagedetail_transcription_error_storage_full_toast);
                            } else if (VVMApplication.STORAGE_ERROR_ALMOST_FULL == storageStatus) {
                                ToastManager.getInstance().shortToast(MessageDetailActivity.this,
                                        R.string.messagedetail_transcription_error_storage_almost_full_toast);
                            } else {
                                int networkStatus = VVMApplication.checkNetworkStatus();
                                if (VVMApplication.NETWORK_ROAMING == networkStatus) {
                                    ToastManager.getInstance().shortToast(MessageDetailActivity.this,
                                            R.string.messagedetail_transcription_error_network_roaming_toast);
                                } else if (VVMApplication.NETWORK_UNAVAILABLE == networkStatus) {
                                    ToastManager.getInstance().shortToast(MessageDetailActivity.this,
                                            R.string.messagedetail_transcription_error_network_unavailable_toast);
                                } else {
                                    // The pending flag is set to 1 and stored, so a later refresh
                                    // keeps the button disabled until mHandler clears it on a
                                    // failed result.
                                    getTranscription();
                                    mMsg.setV2TRequesting(1L);
                                    mMsg.updateInStorage();
                                    mV2tGetTextImageBtn.setEnabled(false);

                                    ProgressBar btn = (ProgressBar) findViewById(R.id.refresh_progressbar);
                                    btn.setVisibility(View.VISIBLE);
                                    ToastManager.getInstance().shortToast(MessageDetailActivity.this,
                                            R.string.messagedetail_transcription_requesting_toast);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the contact picture, falling back to a default image, the formatted display name, an
     * optional label and the new-or-old title, then wires the picture click.
     */
    private void updateContactView() {
        ContactCache.getInstance()
            .refreshContact(mMsg.getSender());
        final ContactWrapper c = ContactCache.getInstance()
            .getContact(mMsg.getSender());
        ImageView contactPic = (ImageView) findViewById(R.id.msg_detail_contact_icon);
        if (null != c.getImage()) {
            contactPic.setImageBitmap(c.getImage());
        } else {
            contactPic.setImageResource(R.drawable.no_contact_picture);
        }

        ((TextView) findViewById(R.id.msg_detail_name)).setText(PhoneNumberUtil.getDisplayFormatedPhoneNumber(c.getDisplayName()));
        // A label such as "Mobile" is shown as " - Mobile " after the name; an empty label leaves
        // the view unchanged.
        if (!TextUtils.isEmpty(c.getLabel())) {
            ((TextView) findViewById(R.id.msg_detail_title_type)).setText(" - " + c.getLabel() + " ");
        }
        
        updateTitleFromMsg(mMsg);

        setContactImageBtnAction();
    }

    /**
     * Wires the mail button with the send-mail action as the tag read by mActionListener; like the
     * callback button, it relies on the action being in mAllowedActions.
     */
    private void updateSendEmailView() {
        ContactCache.getInstance()
            .refreshContact(mMsg.getSender());
        ContactWrapper c = ContactCache.getInstance()
            .getContact(mMsg.getSender());
        ArrayList<String> mailList = c.getMail();

        Button mailBtn = (Button) findViewById(R.id.msg_detail_mail);
        mailBtn.setEnabled(true);
        mailBtn.setTag(mailList);
        MessageAction msgAction;
        msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
                R.id.action_send_mail);
        msgAction.setContext(this);
        mailBtn.setTag(msgAction);
        mailBtn.setOnClickListener(mActionListener);
    }

    /**
     * Partially synced messages get a disabled trash button. Otherwise move-to-trash is preferred,
     * permanent delete is the fallback, and the button is disabled when neither is allowed.
     */
    private void updateDeleteBtn() {
        ImageView trashBtn = (ImageView) findViewById(R.id.media_bar_library_btn);
        trashBtn.setImageResource(R.drawable.del_trash_style);
        trashBtn.setVisibility(View.VISIBLE);

        if (Message.SyncState.PARTIAL.equals(mMsg.getSynchronizationState())) {
            trashBtn.setEnabled(false);
        } else {
            trashBtn.setEnabled(true);
            MessageAction msgAction;
            msgAction = MessageActionPolicyResolver.filterAction(
                    mAllowedActions, R.id.action_move_to_trash);
            if (null == msgAction) {
                msgAction = MessageActionPolicyResolver.filterAction(
                        mAllowedActions, R.id.action_delete);
            }

            if (null == msgAction) {
                trashBtn.setEnabled(false);
            } else {
                msgAction.setContext(this);
                trashBtn.setTag(msgAction);
                trashBtn.setOnClickListener(mActionListener);
            }
        }
    }

    /**
     * Rebuilds every view that depends on mMsg; called from onResume and from updateViewOnSyncEnd
     * after mMsg has been reloaded.
     */
    private void updateViewOnResume() {
        updateMsgMedia();
        updateMoreOptionBtn();
        updateContactView();
        updateSendEmailView();
        updateDeleteBtn();
        updateV2tview();
    }

    @Override
    protected void onPause() {
        // Playback and sensor updates stop when the activity leaves the foreground; onResume
        // registers the sensor listener again.
        mMediaBar.stopPlayBack();
        sensorManager.unregisterListener(this, proximitySensor);
        super.onPause();
    }

	/**
	 * Walks the tree depth-first, detaching background drawable callbacks and then removing each
	 * group's children.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
    
    @Override
    protected void onDestroy() {
        mMediaBar.reset();
        // Undoes the receiver and service-callback registrations made in onCreate, so neither
        // reaches a destroyed activity.
        unregisterReceiver(mOnWipeReceiver);
        try {
            IMainService iService = VVMApplication.getIService();
            if (iService != null)
                iService.unregisterFromServiceUpdates(mDetailActivityCallback);
        } catch (RemoteException e) {
            if (Application.DEBUG) {
                Log.d(TAG, "Service::registerToServiceUpdates - remote exception:\n" +
                    e.getLocalizedMessage());
            }
        }
        super.onDestroy();
        
        View view = LayoutInflater.from(this).inflate(R.layout.msg_detail, null);
		unbindDrawables(view);
		System.gc();        
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
			// The system brightness setting runs from 0 to 255 and the window expects 0 to 1, so
			// 102 becomes 0.4. If the setting is missing, the previous value is kept.
			oldBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f; 
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}  
        
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		
        ProgressBar btn = (ProgressBar) findViewById(R.id.refresh_progressbar);
        // The progress bar mirrors the application-wide sync status at the moment of resuming.
        if (VVMApplication.getSyncStatus()) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }

        updateViewOnResume();
        VVMApplication.setSpeakerphone(this, mMediaBar.getMediaController());
        // Runs after updateViewOnResume so the media bar already has its source when automatic
        // playback starts.
        performAutoPlayback();
    }

    /**
     * Playback starts only when the configured mode is ALWAYS, and the first-entry flag is cleared
     * either way.
     */
    private void performAutoPlayback() {
        if (isFirstEnter) {
            Configuration config = VVMApplication.getConfiguration();
            if (Configuration.AutoPlaybackMode.ALWAYS.equals(config.getAutoPlaybackMode())) {
                mMediaBar.startPlayBack();
            }
            isFirstEnter = false;
        }
    }

    private final MainServiceCallback mCallback = new MainServiceCallback() {
        public void onGetTranscriptionEnd(boolean result) throws RemoteException {
            // The callback does not touch views directly. It forwards the result to mHandler as
            // SERVICE_REQUEST_UPDATEVIEW, with the boolean stored under "result".
            android.os.Message msg = new android.os.Message();
            msg.what = SERVICE_REQUEST_UPDATEVIEW;
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", result);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Created without a Looper argument, so it handles messages on the thread that built the
     * activity; service callbacks reach views only through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            boolean result;
            // SERVICE_STATUS_CONNECTED means the service became available. The request recorded in
            // mServiceRequestType is then replayed against it, and any other request type is
            // ignored.
            if (VVMApplication.SERVICE_STATUS_CONNECTED == msg.what) {
                IMainService iService = VVMApplication.getIService();

                try {
                    switch (mServiceRequestType) {
                    case SERVICE_REQUEST_TRANSCRIPTION:
                        // A fresh service reference is taken here because the request was recorded
                        // while none was bound; the error handler is then registered with that
                        // service.
                        iService.getTranscription(mCallback, mMsg.getMessageUId());
                        mErrorHandler.register(iService);
                        break;
                    default:
                        break;
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, "Get transcription failed, " + e.getLocalizedMessage());
                }
            } else if (SERVICE_REQUEST_UPDATEVIEW == msg.what) {
                // A failed result clears the pending flag in storage, re-enables the request
                // button and posts an error notification. The progress bar is hidden and the toast
                // shown for both outcomes.
                result = msg.getData().getBoolean("result");
                if (!result) {
                    mMsg.setV2TRequesting(0L);
                    mMsg.updateInStorage();
                    mV2tGetTextImageBtn.setVisibility(View.VISIBLE);
                    mV2tGetTextImageBtn.setEnabled(true);
                    // display a notification about the error
                    new V2TErrorNotivication().displayNotification();
                }
                findViewById(R.id.refresh_progressbar).setVisibility(View.GONE);
                ToastManager.getInstance().shortToast(MessageDetailActivity.this,
                        R.string.messagedetail_transcription_order_sent_toast);
            }
        }
    };

    private BroadcastReceiver mOnWipeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            // A full wipe always closes the screen; an empty-trash wipe closes it only when the
            // shown message is tagged trash.
            if (receivedAction.equals("bcast_action_wipe") ||
                (receivedAction.equals("bcast_action_empty_wipe") &&
                    "trash".equals(mMsg.getTag()))) {
                MessageDetailActivity.this.finish();
            }
        }
    };

    View.OnClickListener mActionListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((MessageAction) v.getTag()).apply();
        }
    };

    View.OnClickListener mMoreOptionActionListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((MessageAction) v.getTag()).apply();
            // The dialog is closed after the action runs, whether or not the action changed
            // anything.
            dialog.cancel();
        }
    };

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Acts only when the speakerphone is off. A distance of exactly zero saves the current
	 * brightness, dims the window if a wake lock is held and sets isDetected. Any other distance
	 * restores the saved brightness if a wake lock is held, if the last reading was near, or if
	 * the window is still at the dim level; for example, a setting of 200 is saved as 0.784,
	 * dimmed to 0.05, then restored to 0.784.
	 */
	public synchronized void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		if (!VVMApplication.getConfiguration().isSpeakerPhoneOn()) {
			if (Math.abs(distance - 0.0f) < 0.0000001) {
				try {
					oldBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				} 
				if (VVMApplication.isWakelocked()) {
					WindowManager.LayoutParams lp = mywindow.getAttributes();
					lp.screenBrightness = DIM_SCREEN_BRIGHTNESS;
					mywindow.setAttributes(lp);
				}
				isDetected = true;
			} else {
				WindowManager.LayoutParams lp = mywindow.getAttributes();
				if (VVMApplication.isWakelocked()
						|| isDetected
						|| Math.abs(DIM_SCREEN_BRIGHTNESS - lp.screenBrightness) < 0.0000001) {
					lp.screenBrightness = oldBrightness;
					mywindow.setAttributes(lp);	
				}
				isDetected = false;
			}
		}
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// While something is near, a wake lock is held and the speakerphone is off, touches are
    	// consumed by returning true, so no view receives them.
    	if (!VVMApplication.getConfiguration().isSpeakerPhoneOn()) {
    		if (isDetected) {
    			if (VVMApplication.isWakelocked()) {
    				return true;
    			}
    		}
    	}
    	return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Chooses the new-message title for unread messages and the old-message title for any other
     * status.
     */
    void updateTitleFromMsg(Message msg) {
        int titleId = Message.Status.UNREAD == msg.getStatus() ? R.string.messageconsult_title_new_message :
            R.string.messageconsult_title_old_message;
        TextView title = (TextView) findViewById (R.id.title_text);   
        title.setText(getString(titleId));  
    }
    
}
