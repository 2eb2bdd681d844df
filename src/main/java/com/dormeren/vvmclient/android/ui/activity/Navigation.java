/*
 * Hosts the client's tabs in a navigation bar, with each tab shown as an embedded activity or
 * launched as a separate external activity. At creation it builds the tabs and starts the default
 * one, then starts an HTTP update check whose result is saved in the activity's private
 * preferences and later shown as an update dialog. While resumed, it registers a callback with the
 * main service that toggles the current tab's refresh state during synchronization. If the service
 * is not yet bound, one pending request is queued and replayed by a handler. A proximity listener
 * dims the screen and swallows touches when something is near and speakerphone is off.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.tools.update.HTTPUpdateManager;
import com.dormeren.common.android.tools.update.UpdateManager;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.HistoryGroupActivity;
import com.dormeren.common.android.ui.toolkit.MediaUnmountActivityGroupKiller;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.media.AudioMonitor;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.AboutDialog;
import com.dormeren.vvmclient.android.ui.NavigationBar;
import com.dormeren.vvmclient.android.ui.actions.Action;
import com.dormeren.vvmclient.android.ui.actions.ActionSetupLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main activity of the client : will include the different tabs of the
 * application.
 */
public class Navigation extends HistoryGroupActivity implements SensorEventListener {

    /**
     * The tag joins the application tag and this class's fully qualified name with a dash.
     */
    private static final String TAG = Application.getApplicationTag() + "-"
            + Navigation.class.getName();
    /**
     * The update keys are written by mUpdateListener and read by checkUpdates; onCreate clears
     * them all, so only a check from the current run can raise a dialog.
     */
    public static final String PREF_IS_UPDATE = Navigation.class.getSimpleName()
            + ".preference.update";
    public static final String PREF_MAJOR_UPDATE = Navigation.class.getSimpleName()
            + ".preference.major_update";
    public static final String PREF_MINOR_UPDATE = Navigation.class.getSimpleName()
            + ".preference.minor_update";
    public static final String PREF_UPDATE_TEXT = Navigation.class.getSimpleName()
            + ".preference.update_text";
    public static final String PREF_UPDATE_PACKAGE = Navigation.class.getSimpleName()
            + ".preference.update_pkg";
    private NavigationBar mNavigationBar = null;
    private TabSetupLoader.TabInfo mCurrentTab = null;
    private MediaUnmountActivityGroupKiller mKiller = null;
    /**
     * Holds a single pending request; a later onPause, onResume or sync overwrites an earlier one,
     * and only the last value is acted on when the service connects.
     */
    private int mServiceRequestType = 0;
    private final int SERVICE_REQUEST_REGISTER = 1;
    private final int SERVICE_REQUEST_UNREGISTER = 2;
    private final int SERVICE_REQUEST_SYNC = 3;
    AlertDialog mUpdateDialog = null;
    /**
     * Window brightness is a fraction from 0 to 1, so this dims to 5 percent of full.
     */
    private static final float DIM_SCREEN_BRIGHTNESS = 0.05f;
    public Sensor proximitySensor;
    public SensorManager sensorManager;
    Window mywindow;
    /**
     * The system brightness setting (0 to 255) scaled to the 0 to 1 window range, for example 128
     * / 255 = about 0.502; it is restored when the proximity sensor reports far again.
     */
    float oldBrightness;
    /**
     * Static, so the value is shared by every instance. It is true while the proximity sensor last
     * reported zero distance, and dispatchTouchEvent checks it.
     */
    public static boolean isDetected = false;
    private final UpdateManager.OnUpdateAvailableListener mUpdateListener = new UpdateManager.OnUpdateAvailableListener() {
        @Override
        public void onUpdateAvailable(final UpdateManager.UpdateInfos updateInfos) {
            // The values are committed before the UI thread is posted to, so checkUpdates reads
            // the new data. The package is stored as a string and parsed back into a Uri later.
            getPreferences(Context.MODE_PRIVATE).edit()
                    .putBoolean(PREF_IS_UPDATE, updateInfos.isUpdate())
                    .putBoolean(PREF_MAJOR_UPDATE, updateInfos.isMajorUpdate())
                    .putBoolean(PREF_MINOR_UPDATE, updateInfos.isMinorUpdate())
                    .putString(PREF_UPDATE_TEXT, updateInfos.getUpdateText())
                    .putString(PREF_UPDATE_PACKAGE, updateInfos.getUpdatePackage().toString())
                    .commit();

            runOnUiThread(new Runnable() {
                public void run() {
                    // Without focus nothing is shown here; the saved values are picked up by the
                    // checkUpdates call in onResume.
                    if (hasWindowFocus()) {
                        checkUpdates();
                    }
                }
            });
        }
    };

    /**
     * The handler performing the pending service request once the service is
     * started.
     */
    private Handler mHandler = new Handler() {

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        public void handleMessage(Message msg) {
            // Any other message is ignored, so a queued request waits until a connected status
            // arrives.
            if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED) {
                IMainService iService = VVMApplication.getIService();
                try {
                    // Performs whichever request was recorded last; zero, the initial value,
                    // matches no case and does nothing.
                    switch (mServiceRequestType) {
                        case SERVICE_REQUEST_REGISTER:
                            iService.registerToServiceUpdates(mCallback);
                            mErrorHandler.register(iService);
                            break;
                        case SERVICE_REQUEST_UNREGISTER:
                            iService.unregisterFromServiceUpdates(mCallback);
                            mErrorHandler.unregister(iService);
                            break;
                        case SERVICE_REQUEST_SYNC:
                            iService.triggerSynchronization(null);
                            break;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                              final String key) {
            // Only the trash setting rebuilds the navigation bar; other setting changes leave it
            // untouched.
            if (getString(R.string.settings_key_enable_trash).equals(key)) {
                getNavigationBar().refresh();
            }
        }
    };

    /**
     * The listener that will manage the action when the user taps on one of the
     * tabs of the navigation bar. It starts the tapped tab and returns true only
     * if an embedded (non external) tab was started.
     */
    NavigationBar.OnTabChangedListener mTabListener = new NavigationBar.OnTabChangedListener() {
        public boolean onTabChanged(TabSetupLoader.TabInfo previousTab, TabSetupLoader.TabInfo selectedTab) {
            // The toast is shown even when the tab is refused or fails to start.
            ToastManager.getInstance().shortToast(
                    Navigation.this, selectedTab.getNameId());
            return startTab(selectedTab) && !selectedTab.isExternal();
        }
    };

    /**
     * Service callback updating the refresh button status when a
     * synchronization starts or ends.
     */
    private final MainServiceCallback mCallback = new MainServiceCallback() {
        @Override
        public void onSyncStart() throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Marks the current tab as refreshing while a synchronization runs; onSyncEnd
                    // clears it. Both hop to the UI thread because the callback may arrive off it.
                    changeRefreshBtnStatus(true);
                }
            });
        }

        /*
         * (non-Javadoc)
         * @see
         * com.dormeren.vvmclient.android.service.MainServiceCallback#onSyncEnd()
         */
        @Override
        public void onSyncEnd() throws RemoteException {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    changeRefreshBtnStatus(false);
                }
            });
        }
    };

    private final ErrorHandler mErrorHandler;

    /**
     * Default activity constructor.
     */
    public Navigation() {
        super();
        // Built in the constructor because the field is final; it is registered and unregistered
        // with the service together with mCallback.
        mErrorHandler = new ErrorHandler(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // A device without a proximity sensor only gets a log entry here; the rest of the sensor
        // code still runs.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) {
            Log.v(TAG, "can't get proximity sensor");
        }

        // The window is cached so onSensorChanged can change its brightness attributes.
        mywindow = this.getWindow();

        // Created before the storage check because both branches and the later lifecycle methods
        // use it.
        mKiller = new MediaUnmountActivityGroupKiller(this);

        // Build the navigation activity
        if (Application.isExternalStorageAvailable()) {
            // Window manager configuration
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            // Instantiate the navigation layout
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            // Removes the default content frame and inflates the navigation layout straight into
            // its parent, replacing it instead of nesting inside it.
            ViewGroup parent = (ViewGroup) content.getParent();
            parent.removeView(content);
            LayoutInflater.from(this).inflate(R.layout.navigation_activity, parent, true);

            // Add tabs
            TabSetupLoader tsl = TabSetupLoader.getInstance();
            HashMap<Integer, TabSetupLoader.TabInfo> setup = tsl.getTabInfos();
            // Clamps the configured default to a valid position: with 3 tabs a default of 5
            // becomes 2, and with no tabs the result is 0 and the loop below does nothing.
            int defaultTab = Math.max(Math.min(tsl.getDefaultTab(), setup.size() - 1), 0);
            int tabIndex = 0;
            // Positions are counted in the map's iteration order, and that order decides which tab
            // is the default one.
            for (TabSetupLoader.TabInfo tabInfo : setup.values()) {
                getNavigationBar().addTab(tabInfo);
                // The post-increment compares the current position before counting it, so the
                // first tab is position 0.
                if (tabIndex++ == defaultTab) {
                    getNavigationBar().setCurrentTab(defaultTab);
                    startTab(tabInfo);
                    mCurrentTab = tabInfo;
                }
            }


            VVMApplication.getConfiguration().registerPreferenceChangeListener(mSettingsListener);
            // Wipes any update info saved earlier, so no dialog appears until the new check
            // reports back.
            getPreferences(Context.MODE_PRIVATE).edit().clear().commit();

            HTTPUpdateManager updateManager = new HTTPUpdateManager(
                    VVMApplication.getConfiguration().getUpdateServerUrl(), mUpdateListener);
            // The listener may run on another thread, which is why it posts its dialog work to the
            // UI thread.
            updateManager.start();
        } else {
            // Without external storage no tabs are built and only the unmount dialog is shown.
            mKiller.showDialog();
        }
    }

    /**
     * Reads the saved update info and shows at most one dialog: a major update offers only update
     * or exit, a minor update also offers deny or never-ask, and a minor update is skipped
     * entirely once asking is switched off. Nothing is shown without a saved package.
     */
    void checkUpdates() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        boolean isUpdate = prefs.getBoolean(PREF_IS_UPDATE, false);

        if (isUpdate) {
            String pkg = prefs.getString(PREF_UPDATE_PACKAGE, null);
            if (pkg != null) {

                final Uri pkgUri = Uri.parse(pkg);

                // Dismisses a previous dialog so calls from onResume and from the update listener
                // never stack two dialogs.
                if (mUpdateDialog != null) {
                    mUpdateDialog.dismiss();
                    mUpdateDialog = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(prefs.getString(PREF_UPDATE_TEXT,
                        getString(R.string.operator_update_text)));
                // Cannot be cancelled, so back cannot close it and the user has to pick a button.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.update_dialog_update_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the package with the Android package archive MIME type so
                                // the installer handles it, then exits and shuts down the service.
                                Navigation.this.startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(pkgUri, "application/vnd.android.package-archive"));
                                Navigation.this.exit();
                                VVMApplication.shutDownService();
                            }
                        });

                boolean majorUpdate = prefs.getBoolean(PREF_MAJOR_UPDATE, false);
                if (majorUpdate) {
                    // A major update turns the minor-update prompt back on, undoing an earlier
                    // choice of never.
                    VVMApplication.getConfiguration().setAskForMinorUpdatesStatus(true);
                    builder.setNegativeButton(R.string.update_dialog_exit_btn,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Navigation.this.exit();
                                }
                            });
                    mUpdateDialog = builder.create();
                    mUpdateDialog.show();
                } else {
                    boolean minorUpdate = prefs.getBoolean(PREF_MINOR_UPDATE, false);
                    // Both flags must hold; if the user chose never, a minor update is saved but
                    // no dialog is shown.
                    if (minorUpdate && VVMApplication.getConfiguration().isAskForMinorUpdates()) {
                        // The deny button has no listener, so it only closes the dialog and the
                        // prompt returns on the next resume.
                        builder.setNeutralButton(R.string.update_dialog_deny_btn, null);
                        builder.setNegativeButton(R.string.update_dialog_never_btn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After this choice, the check above skips later minor
                                        // updates until a major update turns asking back on.
                                        VVMApplication.getConfiguration().setAskForMinorUpdatesStatus(
                                                false);
                                    }
                                });
                        mUpdateDialog = builder.create();
                        mUpdateDialog.show();
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.ActivityGroup#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets the killer react to intents delivered while this activity is already running.
        mKiller.intentHook(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.ActivityGroup#onPause()
     */
    @Override
    protected void onPause() {
        try {
            // When the service is not bound, the unregister is queued and carried out once the
            // service connects.
            IMainService iService = VVMApplication.getIService();
            if (iService != null) {
                iService.unregisterFromServiceUpdates(mCallback);
                mErrorHandler.unregister(iService);
            } else {
                mServiceRequestType = SERVICE_REQUEST_UNREGISTER;
                VVMApplication.startService(mHandler);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Service::unregisterFromServiceUpdates - remote exception:\n" +
                    e.getLocalizedMessage());
        }
        // The killer and the proximity listener are released before super.onPause so no sensor or
        // unmount events arrive while paused.
        mKiller.unregister();
        sensorManager.unregisterListener(this, proximitySensor);
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without storage the dialog is shown again on every resume and none of the registrations
        // below happen.
        if (!Application.isExternalStorageAvailable()) {
            mKiller.showDialog();
        } else {
            try {
                // Captures the current brightness before the listener is registered, so the first
                // far reading restores an up-to-date value.
                oldBrightness = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            sensorManager.registerListener(this,
                    proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);

            // The contact cache is emptied on every resume, so contacts are looked up again
            // afterwards.
            ContactCache.getInstance().wipe();

            // A notification that is not permanent is removed once the user opens this screen.
            if (!VVMApplication.getConfiguration().getIsPermanentNotification()) {
                NewMessageNotification.cancelNotification();
            }

            try {
                IMainService iService = VVMApplication.getIService();
                // Mirrors onPause: register now if bound, otherwise queue the register for the
                // handler.
                if (iService != null) {
                    iService.registerToServiceUpdates(mCallback);
                    mErrorHandler.register(iService);
                } else {
                    mServiceRequestType = SERVICE_REQUEST_REGISTER;
                    VVMApplication.startService(mHandler);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "Service::registerToServiceUpdates - remote exception:\n" +
                        e.getLocalizedMessage());
            }

            mKiller.register();
            getNavigationBar().requestLayout();
            VVMApplication.getConfiguration().setActivationChangeOngoingStatus(false);

            // Shows any update saved while the activity was in the background.
            checkUpdates();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Synchronizes only when the activity is really finishing, not when it is merely hidden.
        if (isFinishing()) {
            synchronizeMessages();
        }
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onHomePressed() {
        // Pressing home also triggers a synchronization before the base behaviour runs.
        synchronizeMessages();
        super.onHomePressed();
    }

    /**
     * Triggers a synchronization now if the service is bound, otherwise queues it for the handler.
     */
    private void synchronizeMessages() {
        try {
            IMainService iService = VVMApplication.getIService();
            if (iService != null) {
                iService.triggerSynchronization(null);
            } else {
                mServiceRequestType = SERVICE_REQUEST_SYNC;
                VVMApplication.startService(mHandler);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Service::triggerSynchronization - remote exception:\n" +
                    e.getLocalizedMessage());
        }
    }

    /**
     * Start the activity embedded by the tab
     *
     * @param tabInfo The tab to start.
     * @return true if tab started, false in case we don't want to apply the tab
     */
    public boolean startTab(TabSetupLoader.TabInfo tabInfo) {
        // External tabs always return true after launching; embedded tabs return false when the
        // greeting tab is blocked or the embedded start fails, and mCurrentTab changes only on
        // success.
        boolean startTab = true;
        if (tabInfo.isExternal()) {
            startActivity(tabInfo.getIntent());
        } else {
            // The history is cleared before the embedded start is attempted, even if that attempt
            // is then refused.
            clearHistory();
            // The greeting tab cannot be opened while the audio monitor reports an interruption; a
            // toast explains this instead.
            if (tabInfo.getId() == R.id.tab_greeting
                    && AudioMonitor.getInstance().isInInterrupt()) {
                ToastManager.getInstance().shortToast(this, R.string.greeting_incall_cannot_launch_toast);
                startTab = false;
            } else if (startEmbeddedActivity(String.valueOf(tabInfo.getId()), tabInfo.getIntent())) {
                mCurrentTab = tabInfo;
            } else {
                startTab = false;
            }
        }
        return startTab;
    }

    NavigationBar getNavigationBar() {
        // The bar is looked up lazily because it only exists after the layout is inflated in
        // onCreate; the tab listener is attached only once.
        if (mNavigationBar == null) {
            mNavigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
            mNavigationBar.setOnTabChangedListener(mTabListener);
        }
        return mNavigationBar;
    }

    private void changeRefreshBtnStatus(boolean request) {
        // Null before any embedded tab has started, in which case sync callbacks change nothing.
        if (mCurrentTab != null) {
            refresh(mCurrentTab.getId(), request);
        }
    }

    /**
     * Gets the current tab instance.
     *
     * @return Current tab instance.
     */
    public TabSetupLoader.TabInfo getCurrentTab() {
        return mCurrentTab;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On Ice Cream Sandwich and later devices without a hardware menu key, this returns true
        // without filling the menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                !ViewConfiguration.get(VVMApplication.getContext()).hasPermanentMenuKey()) {
            Log.e(TAG, "filter out hard menu");
            return true;
        }

        menu.clear();
        // The counter goes up for every action, including skipped ones, so each item id equals the
        // action's position in getKnownActions; onOptionsItemSelected depends on this.
        int i = 0;

        ArrayList<Action> actions = ActionSetupLoader.getInstance(R.xml.menu_setup)
                .getKnownActions();

        for (Action action : actions) {
            if (action.getStatus()) {
                action.setContext(this);
                if (action.mustBePresent()) {
                    MenuItem menuItem = menu.add(Menu.NONE, i, i, action.getText());
                    boolean activated = !action.shallBeDisabled();
                    menuItem.setEnabled(activated);
                    Drawable actionIcon = action.getIcon();
                    if (actionIcon != null) {
                        // mutate keeps changes to the item's icon from affecting other users of
                        // the same drawable.
                        menuItem.setIcon(actionIcon.mutate());
                    }
                }
            }
            i++;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ArrayList<Action> actions = ActionSetupLoader.getInstance(R.xml.menu_setup)
                .getKnownActions();

        // The about entry is recognised by its title text, not its id.
        if (item.getTitle().equals(getResources().getString(R.string.preferences_about_dialog_title))) {
            //Open about dialog from here.
            AboutDialog.build(this).show();
        } else {
            // The item id is used directly as an index into the action list built in
            // onPrepareOptionsMenu.
            actions.get(item.getItemId()).apply();
        }
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int mode) {
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // For a proximity sensor, the first value is the distance reading.
        float distance = event.values[0];

        if (!VVMApplication.getConfiguration().isSpeakerPhoneOn()) {
            // A reading within a tiny epsilon of zero counts as near; any other value counts as
            // far.
            if (Math.abs(distance - 0f) < 0.0000001) {
                try {
                    oldBrightness = android.provider.Settings.System.getInt(
                            getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }

                // Dims only while the wakelock is held; isDetected is set either way.
                if (VVMApplication.isWakelocked()) {
                    WindowManager.LayoutParams lp = mywindow.getAttributes();
                    lp.screenBrightness = DIM_SCREEN_BRIGHTNESS;
                    mywindow.setAttributes(lp);
                }
                isDetected = true;
            } else {
                WindowManager.LayoutParams lp = mywindow.getAttributes();
                // Restores brightness if the wakelock is held, the previous reading was near, or
                // the window is still at the dim level (for example 0.05 left over from an earlier
                // reading).
                if (VVMApplication.isWakelocked() || isDetected
                        || Math.abs(DIM_SCREEN_BRIGHTNESS - lp.screenBrightness) < 0.0000001) {
                    lp.screenBrightness = oldBrightness;
                    mywindow.setAttributes(lp);
                }
                // A far reading always clears the flag, so touches go through again.
                isDetected = false;
            }

        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.ActivityGroup#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // fake detach the touch screen
        if (!VVMApplication.getConfiguration().isSpeakerPhoneOn() && isDetected
                && VVMApplication.isWakelocked()) {
            // Consuming the event here drops every touch while the device is near the face on a
            // wakelocked call without speakerphone.
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Clears the navigation bar's selection without starting or stopping any tab.
     */
    public void clearSelectTab() {
        getNavigationBar().unSelectTab();
    }
}
