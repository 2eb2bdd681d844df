/*
 * Decides at launch where the user goes next. onCreate may open the activation SMS screen, resets
 * the speakerphone setting and optionally registers the number. Each onResume checks storage and
 * network and, if both pass, starts StatusPoller. The poller rereads the local provisioning status
 * every second on the UI thread until the status leaves the locally-unknown states or a configured
 * timeout runs out, then hands it to onAnswer. onAnswer either chains to NUT or Navigation,
 * finishing this activity, or shows a configured alert and may set offline mode. Below Ice Cream
 * Sandwich it also records preferred and custom APN ids in shared preferences.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.HTTPLicenseManager;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.status.PhoneStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.DialogSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListItem;

public class BootStrap extends Activity {

    // ****************************************************************************************
    // INNER CLASSES
    // ****************************************************************************************

    final class StatusPoller extends Handler {
        /**
         * Delay between polls in milliseconds; it also counts as the time each finished poll adds
         * toward mTimeout.
         */
        private static final long PREFERRED_POLL_INTERVAL = 1000;
        /**
         * The only message code this handler acts on; removeMessages uses it to drop pending
         * polls.
         */
        private static final int MSG_POLL = 1;

        /**
         * Overwritten on every poll. Only LOCALLY_UNKNOWN_INITIAL and LOCALLY_UNKNOWN_AGAIN keep
         * the poller going.
         */
        private SubscribingStatus.ProvisioningStatus mStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
        /**
         * Number of rescheduled polls since the last start or stop. Multiplied by the interval, it
         * gives the elapsed time checked against mTimeout.
         */
        private int mPollsCount = 0;
        /**
         * The resource value is in seconds and is turned into milliseconds. A value of 10 gives
         * 10000.
         */
        private final long mTimeout = getResources().getInteger(R.attr.operator_bootstrap_service_unreachable_timeout) * 1000L;

        // ****************************************************************************************
        // CONSTRUCTORS
        // ****************************************************************************************

        public StatusPoller() {
            // Does nothing
        }

        // ****************************************************************************************
        // UTILITY FUNCTIONS
        // ****************************************************************************************

        @Override
        public void handleMessage(android.os.Message msg) {
            // Any message code other than MSG_POLL is ignored.
            if (msg.what != MSG_POLL) {
                return;
            }

            // Each poll reads the local status, so the value set in startPolling only lasts until
            // the first message is handled.
            mStatus = SubscribingStatus.get().getCurrentLocalStatus();

            if (shallContinuePolling()) {
                // The next poll is queued before the dialog is shown and the count is raised, so
                // stopPolling can still remove it.
                sendMessageDelayed(obtainMessage(MSG_POLL), PREFERRED_POLL_INTERVAL);
                // The wait dialog appears only on the first poll that has to wait. An immediate
                // answer never shows it.
                if (mPollsCount == 0) {
                    showWaitDialog();
                }
                ++mPollsCount;
            } else {
                // Whatever status is current when polling ends goes to onAnswer. After a timeout
                // this may still be a locally-unknown state, which onAnswer handles in its own
                // branches.
                hideWaitDialog();
                stopPolling();
                onAnswer(mStatus);
            }
        }

        private boolean shallContinuePolling() {
            // With mTimeout at 10000, polls go on while mPollsCount is 0 through 9. On the
            // eleventh message (count 10, 10000 is not greater than 10000) polling stops whatever
            // the status.
            return mTimeout > (mPollsCount * PREFERRED_POLL_INTERVAL)
                    && (SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL == mStatus || SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN == mStatus);
        }

        public void startPolling() {
            // Clears any queued poll and resets the count, so a restart from onResume or the
            // roaming dialog begins a fresh timeout.
            stopPolling();
            mStatus = SubscribingStatus.get().getCurrentStatus();
            // Sent without delay, but still handled later on this handler's looper, not inside
            // this call.
            sendMessage(obtainMessage(MSG_POLL));
        }

        public void stopPolling() {
            // Resetting the count means the next start shows the wait dialog again on its first
            // waiting poll.
            removeMessages(MSG_POLL);
            mPollsCount = 0;
        }
    }

    /**
     * Request code used to start the activation SMS screen
     */
    public static final int REQUEST_ACTIVATION_SMS = 25;
    /**
     * Result code that makes onActivityResult close this activity, whatever request it answers.
     */
    public static final int REQESUT_ACTIVATION_SMS_FAILED = 24;

    // ****************************************************************************************
    // CLASS
    // ****************************************************************************************

    private static final String TAG = Application.getApplicationTag();

    // ****************************************************************************************
    // INSTANCE
    // ****************************************************************************************

    ProgressDialog mWaitDialog;
    /**
     * Last alert shown by showDialog, kept so later steps can dismiss it.
     */
    AlertDialog mErrorDialog;

    /**
     * Created in onCreate, started from onResume and the roaming dialog, stopped in onPause.
     */
    StatusPoller mStatusPoller;

    /**
     * Never reassigned here, so onCreate effectively compares the current local status with
     * LOCALLY_UNKNOWN_INITIAL.
     */
    private SubscribingStatus.ProvisioningStatus mFirstStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;

    // ****************************************************************************************
    // CONSTRUCTORS
    // ****************************************************************************************

    public BootStrap() {
        // Does nothing :-)
    }

    // ****************************************************************************************
    // UTILITY FUNCTIONS
    // ****************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStatusPoller = new StatusPoller();

        // Ask for the activation SMS on a fresh install, a new SIM or a still unknown local status
        if ((Application.appFreshInstall() && !Application.getNutStatus()) || PhoneStatus.get().isNewSim()
                || mFirstStatus == SubscribingStatus.get().getCurrentLocalStatus()) {
            // The result comes back through onActivityResult. This activity keeps going meanwhile,
            // so onResume still runs its checks when it returns to the foreground.
            startActivityForResult(new Intent(this, NUTSmsActivity.class), REQUEST_ACTIVATION_SMS);
        }

        // Reset the Speakerphone to its default unless its last state is kept
        boolean SPfKeep = getResources().getBoolean(R.attr.settings_speakerphone_keep_status);

        // When the keep flag is false, every launch writes the configured default speakerphone
        // value over the user's last choice.
        if (!SPfKeep) {
            VVMApplication.getConfiguration().setSpeakerPhoneStatus(
                    getResources().getBoolean(R.attr.settings_default_speakerphone));
        }

        // 如果注册中需要到运营商验证电话号码
        if (getResources().getBoolean(R.attr.operator_enable_check_register_number)) {
            // Runs once per creation, not on every resume.
            registerNumber();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; the request code is not compared.
        switch (resultCode) {
            case REQESUT_ACTIVATION_SMS_FAILED:
                finish();
                break;
        }
    }

    /**
     * Set the value of apn_default_id and apn_custom_id accorrding to setting value 更新APN
     */
    private void loadCustomAPN() {
        // Starts empty so an empty id is saved when the custom APN settings are missing.
        String apn_custom_id = "";
        String apn_default_id = null;

        Log.e(TAG, "1.get custom apn _id");
        String apn_custom_name = getString(R.string.operator_apn_name);
        String apn_custom_apn = getString(R.string.operator_apn_apn);
        String apn_custom_mcc = getString(R.string.operator_apn_mcc);
        String apn_custom_mnc = getString(R.string.operator_apn_mnc);

        Log.e(TAG, "custom name:" + apn_custom_name + ", apn:" + apn_custom_apn + ", mcc:" + apn_custom_mcc + ", mnc:"
                + apn_custom_mnc);

        // All four operator values must be non-empty; if any is empty, no APN is read or inserted.
        if (apn_custom_name.equals("") || apn_custom_apn.equals("") || apn_custom_mcc.equals("")
                || apn_custom_mnc.equals("")) {
            Log.e(TAG, "custom apn not set, do nothing.");
        } else {
            Log.e(TAG, "2.get current apn id");
            // The preferred APN id is stored before any insert, which could change what is
            // preferred; it is an empty string if none was found.
            apn_default_id = getDefaultApnIdFromDb();
            Log.e(TAG, "save default apn _id:" + apn_default_id);
            VVMApplication.getSharedPreferences().edit().putString("apn_default_id", apn_default_id).commit();

            Log.e(TAG, "3.get custom id");
            apn_custom_id = getCustomApnIdFromDb(apn_custom_name, apn_custom_apn, apn_custom_mcc, apn_custom_mnc);
            // If the custom APN is already the preferred one, nothing is inserted and both saved
            // ids are equal.
            if (apn_custom_id.equals(apn_default_id)) {
                Log.e(TAG, "custom apn is the same with default one. do nothing");
            } else {
                // An empty id means no matching row. After the insert the row is looked up again
                // to get the _id the provider gave it.
                if (apn_custom_id.equals("")) {
                    Log.e(TAG, "3.1.insert custom apn");
                    insertCustomApnInDb(apn_custom_name, apn_custom_apn, apn_custom_mcc, apn_custom_mnc);
                    Log.e(TAG, "3.2.get custom id");
                    apn_custom_id = getCustomApnIdFromDb(apn_custom_name, apn_custom_apn, apn_custom_mcc, apn_custom_mnc);
                }
            }
        }

        Log.e(TAG, "save custom apn _id:" + apn_custom_id);
        // Saved on every path, including the empty id when the custom settings are incomplete.
        VVMApplication.getSharedPreferences().edit().putString("apn_custom_id", apn_custom_id).commit();
    }

    /**
     * 更新APN信息到APN列表
     * 
     * @param apn_name
     * @param apn_apn
     * @param apn_mcc
     * @param apn_mnc
     */
    private void insertCustomApnInDb(String apn_name, String apn_apn, String apn_mcc, String apn_mnc) {
        // Rows go into the general carriers table, not the preferred-APN URI.
        Uri PREFERREDAPN_URI = Uri.parse("content://telephony/carriers");
        ContentValues values = new ContentValues();
        values.put("name", apn_name);
        values.put("apn", apn_apn);
        values.put("mcc", apn_mcc);
        values.put("mnc", apn_mnc);
        // numeric joins mcc and mnc with no separator; for example mcc "208" and mnc "01" give
        // "20801".
        values.put("numeric", apn_mcc + apn_mnc);
        values.put("type", "supl");
        ContentResolver resolver = getContentResolver();
        resolver.insert(PREFERREDAPN_URI, values);
    }

    /**
     * 在APN列表中获取当前APN信息.
     * 
     * @return
     */
    private String getDefaultApnIdFromDb() {
        String default_apn_id = "";
        Uri preferapnUri = Uri.parse("content://telephony/carriers/preferapn");
        // The preferapn URI returns the currently preferred carrier row, if any.
        Cursor c = getContentResolver().query(preferapnUri, null, null, null, null);
        if (c == null) {
            Log.e(TAG, "open preferapnUri failed");
            return default_apn_id;
        } else {
            // The first row's _id is used; an empty result keeps the empty string.
            if (c.moveToFirst() && c.getCount() > 0) {
                default_apn_id = c.getString(c.getColumnIndex("_id"));
            }
            c.close();
            // Logs the row for the found id. With an empty id the query matches nothing and only
            // the header is logged.
            printApnById(default_apn_id);
        }
        return default_apn_id;
    }

    /**
     * 在APN列表中查询设置的APN信息.
     * 
     * @param apn_name
     * @param apn_apn
     * @param apn_mcc
     * @param apn_mnc
     * @return
     */
    private String getCustomApnIdFromDb(String apn_name, String apn_apn, String apn_mcc, String apn_mnc) {
        // Stays empty when the query fails or nothing matches, which loadCustomAPN reads as "not
        // present".
        String custom_apn_id = "";
        Uri APNS_URI = Uri.parse("content://telephony/carriers");

        // 说明： apn_name、apn_apn、apn_mcc和apn_mnc字符串中参数都有加上双引号[\"\"]
        String String_Param = "name = " + "\"" + apn_name + "\"" + " AND apn = " + "\"" + apn_apn + "\"" + " AND mcc = "
                + "\"" + apn_mcc + "\"" + " AND mnc = " + "\"" + apn_mnc + "\"" + " ";
        // The first matching row's _id is returned if several carriers match.
        Cursor c = getContentResolver().query(APNS_URI, null, String_Param, null, null);

        if (c == null) {
            Log.e(TAG, "open apnCursor failed");
            return custom_apn_id;
        } else {
            if (c.moveToFirst() && c.getCount() > 0) {
                custom_apn_id = c.getString(c.getColumnIndex("_id"));
            }
            c.close();
            printApnById(custom_apn_id);
        }

        return custom_apn_id;
    }

    /**
     * 在APN列表中查询并打印该_id的APN.
     * 
     * @param _id
     */
    private void printApnById(String _id) {
        Uri APNS_URI = Uri.parse("content://telephony/carriers");
        // The id is quoted as a string literal in the selection.
        String String_Param = "_id = " + "\"" + _id + "\" ";
        Cursor c = getContentResolver().query(APNS_URI, null, String_Param, null, null);
        if (c == null) {
            Log.e(TAG, "open apnCursor failed");
            return;
        } else {
            Log.e(TAG, "_id|name|apn|proxy|port|mmsproxy|mmsport|server|user|password|mmsc|mcc|mnc|numeric|type");
            // Only the first matching row is logged.
            if (c.moveToFirst() && c.getCount() > 0) {
                // The password is masked so it never reaches the log
                Log.e(TAG,
                        c.getString(c.getColumnIndex("_id")) + "|" + c.getString(c.getColumnIndex("name")) + "|"
                                + c.getString(c.getColumnIndex("apn")) + "|"
                                + c.getString(c.getColumnIndex("proxy")) + "|" + c.getString(c.getColumnIndex("port"))
                                + "|" + c.getString(c.getColumnIndex("mmsproxy")) + "|"
                                + c.getString(c.getColumnIndex("mmsport")) + "|"
                                + c.getString(c.getColumnIndex("server")) + "|" + c.getString(c.getColumnIndex("user"))
                                + "|" + "***" + "|"
                                + c.getString(c.getColumnIndex("mmsc")) + "|" + c.getString(c.getColumnIndex("mcc"))
                                + "|" + c.getString(c.getColumnIndex("mnc")) + "|"
                                + c.getString(c.getColumnIndex("numeric")) + "|" + c.getString(c.getColumnIndex("type")));
                c.moveToNext();
            }
            c.close();
        }
    }

    // 如果需要到运营商验证电话号码
    private void registerNumber() {
        // The IMSI lookup and license request run only when the configuration asks for
        // registration.
        if (VVMApplication.getConfiguration().isNeedRegistration()) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = manager.getSubscriberId();
            HTTPLicenseManager httpManager = new HTTPLicenseManager(null, imsi, VVMApplication.getConfiguration()
                    .getLicenseServerUrl());
            // The manager is built with the IMSI and the configured license server URL, then
            // started; the result is not read here.
            httpManager.start();
        }
    }

    /**
     * Returns the first message with no tag, status 1 and a sync state other than deleted, or null
     * if the query fails or finds nothing.
     */
    public Message getOnlyNewMessageObj() {
        ContentResolver cresolver = getContentResolver();
        String filter = "TAG IS NULL AND STATUS = 1";

        // In SQL, SYNC != x is not true when SYNC is NULL, so the IS NULL test is needed to keep
        // messages that never had a sync state.
        filter = "(" + filter + ")AND ("
                + "SYNC != \"" + Message.SyncState.DELETED.value()
                + "\" OR SYNC IS NULL)";

        Cursor cursor = cresolver.query(VVMProvider.Messages.CONTENT_URI,
                MessageListItem.MESSAGE_QUERY_FIELDS, filter, null, null);

        Message msg = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is converted; the provider's order decides which one that is.
                msg = Message.fromCursor(cursor);
            }
        }

        // Closed on every path once the single message, if any, has been built.
        if (cursor != null) {
            cursor.close();
        }

        return msg;
    }

    // ****************************************************************************************
    // TOOLS
    // ****************************************************************************************

    @Override
    protected void onResume() {
        super.onResume();

        if (Application.DEBUG) {
            Log.v(TAG, "BootStrap step");
        }

        // Any dialog left from before the pause is cleared before the checks may show a new one.
        hideErrorDialog();
        hideWaitDialog();

        // Bootstrap is designed to do its job when app is finishing opening
        VVMApplication.readOnlyMode(false);

        boolean isStorageEnough = true;
        if (getResources().getBoolean(R.attr.operator_enable_check_storage)) {
            isStorageEnough = checkStorage();
        }

        boolean isNetworkOk = true;
        if (getResources().getBoolean(R.attr.operator_enable_check_network)) {
            isNetworkOk = checkNetworkStatus();
        }

        // A failed check has already shown its dialog, so polling starts only when both enabled
        // checks pass.
        if (isStorageEnough && isNetworkOk) {
            mStatusPoller.startPolling();
        }

        // The custom APN is handled only below Ice Cream Sandwich.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            loadCustomAPN();
        }
    }

    // When launched for consultation, open the new message directly unless it is an empty call capture
    private void startConsulationDirectly() {
        // The extra is read from the launching intent; a missing extra or any value other than
        // "consultation" does nothing.
        String tag = this.getIntent().getStringExtra("activity");
        if (tag != null) {
            if (tag.equals("consultation")) {
                Message msg = getOnlyNewMessageObj();
                if (msg != null && Message.Type.X_EMPTY_CALL_CAPTURE != msg.getType()) {
                    Intent intent = new Intent();
                    intent.setClass(this, MessageDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("MESSAGE_OBJ", msg);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // The extra is removed only after the message is opened, so a later answer on
                    // the same intent does not open it again.
                    this.getIntent().removeExtra("activity");
                }
            }
        }
    }

    /**
     * Verify storage status
     * 
     * @return false to abort program
     */
    private boolean checkStorage() {
        // Each recognised storage error shows its customer dialog and stops startup; any other
        // result lets it go on.
        switch (VVMApplication.checkStorage()) {
            case VVMApplication.STORAGE_ERROR_ALMOST_FULL:
                showDialog(VVMApplication.getCustomerSettings().getStorageAlmostFullDialog());
                return false;
            case VVMApplication.STORAGE_ERROR_ABSENT:
                showDialog(VVMApplication.getCustomerSettings().getStorageAbsentDialog());
                return false;
            case VVMApplication.STORAGE_ERROR_FULL:
                showDialog(VVMApplication.getCustomerSettings().getStorageFullDialog());
                return false;
            default:
                return true;
        }
    }

    /**
     * Verify network status.
     * 
     * @return false to abort program
     */
    boolean checkNetworkStatus() {
        // Only NETWORK_OK passes. Each known problem shows its dialog, and an unlisted code fails
        // with no dialog.
        switch (VVMApplication.checkNetworkStatus()) {
            case VVMApplication.NETWORK_OK:
                return true;
            case VVMApplication.NETWORK_ROAMING:
                showDialog(VVMApplication.getCustomerSettings().getNetworkRoamingDialog());
                return false;
            case VVMApplication.NETWORK_ROAMING_ALLOW_DATA:
                showDialog(VVMApplication.getCustomerSettings().getNetworkRoamingCustomerDialog());
                return false;
            case VVMApplication.NETWORK_UNAVAILABLE:
                showDialog(VVMApplication.getCustomerSettings().getNoNetworkDialog());
                return false;
            case VVMApplication.NETWORK_UNKNOWN_HAS_MESSAGE:
                showDialog(VVMApplication.getCustomerSettings().getUnknownHasMsgDialog());
                return false;
            case VVMApplication.NETWORK_UNKNOWN_NO_MESSAGE:
                showDialog(VVMApplication.getCustomerSettings().getUnknownNoMsgDialog());
                return false;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        hideErrorDialog();
        hideWaitDialog();
        // Drops any queued poll so none runs while paused; onResume starts a new one.
        mStatusPoller.stopPolling();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Offline mode is cleared on every start; onAnswer may set it again for the status it
        // gets.
        VVMApplication.setOfflineMode(false);
    }

    // Handles the provisioning status found by the poller
    void onAnswer(SubscribingStatus.ProvisioningStatus answer) {
        if (Application.DEBUG) {
            Log.d(TAG, "Provisioning status === " + answer);
        }

        hideErrorDialog();
        hideWaitDialog();

        // NEW always goes to NUT. READY goes to NUT only after a fresh install or update, and
        // otherwise to Navigation.
        switch (answer) {
            case NEW:
                startNUT();
                break;
            case READY:
                if (Application.appFreshInstall() || Application.appUpdated()) {
                    startNUT();
                } else {
                    // chainTo has already called finish, but startConsulationDirectly can still
                    // read this activity's intent and start the message screen.
                    startNavigation();

                    // 当语音快捷启动语音信箱
                    startConsulationDirectly();
                }
                break;
            case PROVISIONED:
                // Offline mode is set after the dialog is built, so each branch decides on its own
                // whether the app runs offline.
                showDialog(VVMApplication.getCustomerSettings().getProvisionedDialog());
                VVMApplication.setOfflineMode(true);
                break;
            case UNKNOWN:
                // Offline mode is set only when stored messages exist to show.
                if (VVMProvider.hasMessages()) {
                    VVMApplication.setOfflineMode(true);
                    // Offline mode lets the customer see the messages
                    showDialog(VVMApplication.getCustomerSettings().getUnknownHasMsgDialog());
                } else {
                    showDialog(VVMApplication.getCustomerSettings().getUnknownNoMsgDialog());
                }
                break;
            case BLOCKED:
                showDialog(VVMApplication.getCustomerSettings().getBlockedDialog());
                break;
            case LOCALLY_UNKNOWN_AGAIN:
                showDialog(VVMApplication.getCustomerSettings().getSIMChangedDialog());
                VVMApplication.setOfflineMode(true);
                break;
            case LOCALLY_UNKNOWN_NOSIM:
                showDialog(VVMApplication.getCustomerSettings().getNoSIMDialog());
                VVMApplication.setOfflineMode(true);
                break;
            default:
                // Covers every status not listed above, including LOCALLY_UNKNOWN_INITIAL left by
                // a poller timeout.
                VVMApplication.setOfflineMode(true);
                showDialog(VVMApplication.getCustomerSettings().getServerUnreachableDialog());
                // default: if it enters here, it means LOCALLY_UNKNOWN_INITIAL forgot to change.
                break;
        }
    }

    // 进入Navigation
    void startNavigation() {
        chainTo(Navigation.class);
    }

    private void startNUT() {
        chainTo(NUT.class);
    }

    private void chainTo(Class<? extends android.app.Activity> activity) {
        // Used for both NUT and Navigation so the two routes start the same way.
        Intent intent = new Intent(this, activity);
        // CLEAR_TOP removes activities above an existing instance of the target, and
        // CLEAR_WHEN_TASK_RESET marks this entry to be cleared when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
        // Bootstrap finishes, so back does not return to it.
        finish();
    }

    void showWaitDialog() {
        // Both tracked dialogs are dismissed first, so only one of them is showing at a time.
        hideErrorDialog();
        hideWaitDialog();

        // Indeterminate and cancelable; cancelling closes the activity.
        mWaitDialog = ProgressDialog.show(this,
                getString(R.string.bootstrap_wait_dialog_title),
                getString(R.string.bootstrap_wait_dialog_msg),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        BootStrap.this.finish();
                    }
                });
    }

    void hideWaitDialog() {
        // The reference is not cleared after dismiss, so later calls dismiss the same dialog
        // again.
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
    }

    void hideErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
    }

    private void showDialog(DialogSetupLoader.DialogInfo dialog_info) {
        // A disabled dialog is replaced by the server-unreachable dialog, so the user always gets
        // some message.
        if (!dialog_info.isEnabled()) {
            dialog_info = VVMApplication.getCustomerSettings().getServerUnreachableDialog();
        }

        hideWaitDialog();
        hideErrorDialog();

        // The message resource is parsed as HTML, so markup in the text is formatted.
        AlertDialog.Builder tmp_builder = new AlertDialog.Builder(this).setTitle(dialog_info.getTitleId())
                .setMessage(Html.fromHtml(getString(dialog_info.getMsgId())))
                .setIcon(dialog_info.getIconId());

        // Without a cancel action the dialog keeps the builder's default cancel behaviour.
        if (dialog_info.hasCancelAction()) {
            tmp_builder.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    BootStrap.this.finish();
                }
            });
        }

        if (dialog_info.hasPositiveAction()) {
            // For the roaming-customer dialog the positive button restarts polling instead of
            // leaving Bootstrap.
            if (dialog_info.getId() == R.id.default_diag_NetworkRoaming_Customer) {
                tmp_builder.setPositiveButton(dialog_info.getPositiveButtonStr(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which1) {

                                BootStrap.this.mStatusPoller.startPolling();
                            }
                        });
            } else {
                tmp_builder.setPositiveButton(dialog_info.getPositiveButtonStr(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which1) {

                                // Bootstrap finishes before navigation starts; chainTo then calls
                                // finish again.
                                BootStrap.this.finish();
                                BootStrap.this.startNavigation();

                                // 当语音快捷启动语音信箱
                                startConsulationDirectly();
                            }
                        });
            }
        }

        // negative button is always set to Cancel action
        if (dialog_info.hasNegativeAction()) {
            tmp_builder.setNegativeButton(dialog_info.getNegativeButtonStr(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BootStrap.this.finish();
                        }
                    });
        }

        if (dialog_info.hasNeutralAction()) {
            tmp_builder.setNeutralButton(dialog_info.getNeutralButtonStr(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BootStrap.this.finish();
                            // The dial target is read from the operator resource each time the
                            // button is pressed.
                            Uri TUIPhoneURI = Uri.parse(getString(R.string.operator_tui_callnumber));
                            // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, so older
                            // versions start the dialer without it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Intent intentDial = new Intent("android.intent.action.DIAL", TUIPhoneURI);
                                intentDial.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentDial);
                            } else {
                                startActivity(new Intent("android.intent.action.DIAL", TUIPhoneURI));
                            }
                        }
                    });
        }

        // The builder shows the dialog, and the stored reference lets hideErrorDialog dismiss it
        // later.
        mErrorDialog = tmp_builder.show();
    }

}
