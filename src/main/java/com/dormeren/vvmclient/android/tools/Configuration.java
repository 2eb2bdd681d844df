/*
 * Wraps the app's private SharedPreferences store and resource values into typed accessors for
 * user settings, operator feature switches and a few flags held only in memory. User settings are
 * read by resolving a string resource to the preference key and, for defaults, a boolean or string
 * resource, so key names and defaults live in resources rather than here. Operator features start
 * disabled and are switched on through setOperatorEnabled, and isShowFavoriteIndicator combines
 * that switch with a user setting. Activation, PIN, update and registration flags are saved with
 * synchronous commits, while the progress-icon, grouping and permanent-notification flags last
 * only as long as the instance.
 */
package com.dormeren.vvmclient.android.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.BootStrap;

import java.util.HashMap;

public class Configuration {

    public enum AutoPlaybackMode {

        NEVER, ONCE, ALWAYS;

        /**
         * Compares against the localized option strings, so a stored value must match the resource
         * text exactly; any value matching neither the 'always' nor the 'once' string, null
         * included, falls back to NEVER.
         */
        static AutoPlaybackMode fromString(String modeStr) {
            if (Application.getContext().getString(R.string.settings_automatic_playback_mode_always).equals(modeStr)) {
                return ALWAYS;
            } else if (VVMApplication.getContext().getString(R.string.settings_automatic_playback_mode_once).equals(modeStr)) {
                return ONCE;
            } else {
                return NEVER;
            }
        }
    }

    public enum GreetingSystem {

        NORMAL, NORMAL_WITHEXTERNAL;

        /**
         * Only the exact lowercase string normal_with_external selects NORMAL_WITHEXTERNAL;
         * anything else, null included, gives NORMAL.
         */
        static GreetingSystem fromString(String modeStr) {
            if ("normal_with_external".equals(modeStr)) {
                return NORMAL_WITHEXTERNAL;
            } else {
                return NORMAL;
            }
        }
    }

    public static final String WEEKLY_GREETING_END_DAY_CHAR = "2999-12-31";

    public static final String FEATURE_TRASH = "trash";
    public static final String FEATURE_FAVORITES = "favorites";

    /**
     * Each name listed here is seeded as disabled in the constructor; names not listed are treated
     * as enabled by isOperatorEnabled.
     */
    public static final String[] FEATURES_LIST = { FEATURE_TRASH, FEATURE_FAVORITES };

    private static final String PREFERENCE_KEY_PINCODE_SET = "preference_key_pincode_set";
    public static final String PREFERENCE_KEY_UPDATE_AVAILABLE = "preference_key_update_available";
    public static final String PREFERENCE_KEY_LICENSE_CHECK_NEEDED = "preference_key_license_check_needed";
    private static final String PREFERENCE_KEY_BOUYGUES_ASK_MINOR = "preference_key_bouygues_ask_minor";

    private static final String PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE = "preference_key_ongoing_activation_change";

    /* Thresholds for media play */
    public static final float THRESHOLD_MEDIA_START = 0.0f;
    public static final float THRESHOLD_MEDIA_END = 1.0f;

    public static final String MEDIA_RETURN_ID = "MEDIA_RETURN_ID";

    public static final String SERVER_URL = "/swvvgws/index.php";

    public static final String PREFERENCES_NAME = Application.getApplicationTag() + "-UI-Preferences";

    /**
     * Operator switch per feature name; starts with every FEATURES_LIST entry mapped to false.
     */
    private final HashMap<String, Boolean> mFeatures = new HashMap<String, Boolean>();

    private final SharedPreferences mPreferences;

    private boolean isShowProgressIcon = false;

    private final Context mContext;

    /**
     * Window in milliseconds before a message's expiry during which isSoonDeleted reports true.
     */
    private final long mSoonDeletedThreshold;

    private boolean mGroupByContact;

    private boolean isPermanentNotification;

    Configuration(Context context) {
        mContext = context;

        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The resource value is multiplied by one day in milliseconds; the long literal keeps the
        // product in long arithmetic, so 30 becomes 30 * 86,400,000 = 2,592,000,000 ms, which
        // would overflow an int.
        mSoonDeletedThreshold = mContext.getResources().getInteger(R.attr.operator_soon_deleted_marker_threshold) * (24 * 60 * 60 * 1000L);

        for (String feature : FEATURES_LIST) {
            mFeatures.put(feature, false);
        }

        loadSetting();
    }

    /**
     * Fixed starting values: grouping by contact on, permanent notification off; neither is read
     * from the preference store.
     */
    private void loadSetting() {
        mGroupByContact = true;
        isPermanentNotification = false;
    }

    /**
     * Listeners are attached to the same store that every setter here commits to, so they see
     * changes made through this class; the store keeps listeners by weak reference, so the caller
     * must hold its own reference.
     */
    public void registerPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Both key and default come from resources: keyId is a string resource naming the preference,
     * defaultRId a boolean resource used when the key is absent.
     */
    private boolean getBoolUserSetting(int keyId, int defaultRId) {
        Resources r = mContext.getResources();
        return mPreferences.getBoolean(r.getString(keyId), r.getBoolean(defaultRId));
    }

    /**
     * Variant with a literal default, for settings that have no default resource.
     */
    private boolean getBoolUserSetting(int keyId, boolean defaultValue) {
        Resources r = mContext.getResources();
        return mPreferences.getBoolean(r.getString(keyId), defaultValue);
    }

    /**
     * commit() writes synchronously and blocks the calling thread until the store is saved.
     */
    private void setBoolUserSetting(int keyId, boolean value) {
        mPreferences.edit().putBoolean(mContext.getResources().getString(keyId), value).commit();
    }

    private String getStringUserSetting(int keyId, int defaultRId) {
        Resources r = mContext.getResources();
        return mPreferences.getString(r.getString(keyId), r.getString(defaultRId));
    }

    /**
     * True only when some value exists under the key; defaults are not considered.
     */
    private boolean isContainsStringUserSetting(int keyId) {
        Resources r = mContext.getResources();
        return mPreferences.contains(r.getString(keyId));
    }

    /**
     * Only ever turns a feature on; a null name is ignored, and a name outside FEATURES_LIST is
     * added to the map as enabled.
     */
    void setOperatorEnabled(String feature) {
        if (feature != null) {
            mFeatures.put(feature, true);
        }
    }

    /**
     * Unknown names have no map entry and count as enabled; known names report their switch, which
     * stays false until setOperatorEnabled is called for them.
     */
    public boolean isOperatorEnabled(String feature) {
        Boolean enabled = mFeatures.get(feature);
        if (enabled != null) {
            return enabled;
        } else {
            return true;
        }
    }

    /**
     * Only the trash feature is backed by a user preference; every other name counts as enabled by
     * the user.
     */
    public boolean isUserEnabled(String feature) {
        if (FEATURE_TRASH.equals(feature)) {
            return getBoolUserSetting(R.string.settings_key_enable_trash, R.attr.settings_default_enable_trash);
        } else {
            return true;
        }
    }

    public String getUpdateServerUrl() {
        return mContext.getString(R.string.operator_update_server_url);
    }

    public String getLicenseServerUrl() {
        return mContext.getString(R.string.license_count_server_url);
    }

    public boolean isGroupMessages() {
        return getBoolUserSetting(R.string.settings_key_group_messages, R.attr.settings_default_group_messages);
    }

    public AutoPlaybackMode getAutoPlaybackMode() {
        return AutoPlaybackMode.fromString(getStringUserSetting(R.string.settings_key_automatic_playback, R.string.settings_default_automatic_playback));
    }


    public boolean isWarnUnreadMsgDeletion() {
        return getBoolUserSetting(R.string.settings_key_message_deletion_warning, R.attr.settings_default_message_deletion_warning);
    }

    public boolean isShowContactPicture() {
        return getBoolUserSetting(R.string.settings_key_display_picture, R.attr.settings_default_display_picture);
    }

    public boolean isShowSoonDeletedIndicator() {
        return getBoolUserSetting(R.string.settings_key_display_soon_deleted, R.attr.settings_default_display_soon_deleted);
    }

    /**
     * Shown only when the user setting is on and the favorites switch is on; since the map is
     * seeded with false, setOperatorEnabled(FEATURE_FAVORITES) must have run first.
     */
    public boolean isShowFavoriteIndicator() {
        boolean res = getBoolUserSetting(R.string.settings_key_display_favorite, R.attr.settings_default_display_favorite);
        res = res && isOperatorEnabled(Configuration.FEATURE_FAVORITES);
        return res;
    }

    public boolean isSpeakerPhoneOn() {
        return getBoolUserSetting(R.string.settings_key_speakerphone, R.attr.settings_default_speakerphone);
    }

    public void setSpeakerPhoneStatus(boolean isSpeakerOn) {
        setBoolUserSetting(R.string.settings_key_speakerphone, isSpeakerOn);
    }

    public boolean isNotificationsEnable() {
        return getBoolUserSetting(R.string.settings_key_enable_notifications, R.attr.settings_default_enable_notifications);
    }

    public boolean isNotificationVibrate() {
        return getBoolUserSetting(R.string.settings_key_notification_vibrate, R.attr.settings_default_notification_vibrate);
    }

    public boolean isNotificationLed() {
        return getBoolUserSetting(R.string.settings_key_notification_led, R.attr.settings_default_notification_led);
    }

    /**
     * Acts only when no notification sound has been stored yet, so an existing choice is never
     * overwritten.
     */
    void ensureDefaultNotificationSound() {
        if (!isContainsStringUserSetting(R.string.settings_key_notification_sound)) {
            // When the default resource is '~', the system's default notification URI is stored
            // instead of looking up a sound by title.
            if ("~".equals(mContext.getString(R.string.settings_default_notification_sound))) {
                mPreferences.edit()
                        .putString(mContext.getString(R.string.settings_key_notification_sound), Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                        .commit();
            } else {
                String[] projection = new String[] { android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.IS_NOTIFICATION };
                // Filters internal media to notification sounds whose title equals the default
                // resource string.
                String selection = android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + "=\"1\"" + " AND " + android.provider.MediaStore.Audio.Media.TITLE + "=\"" + mContext.getString(R.string.settings_default_notification_sound) + "\"";

                Cursor cursor = mContext
                        .getContentResolver()
                        .query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, selection, null, null);

                // With no match nothing is stored and the key stays absent, so the lookup runs
                // again on the next call.
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    // The first matching row's id is appended to the internal audio collection URI
                    // to form the stored sound URI.
                    long id = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));

                    Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, Long.toString(id));

                    mPreferences.edit()
                            .putString(mContext.getString(R.string.settings_key_notification_sound), uri.toString())
                            .commit();
                }

                // Closed whether or not a row matched.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Fills in the default first; if that stored nothing, an empty Uri is returned rather than
     * null.
     */
    public Uri getNotificationSoundUri() {
        ensureDefaultNotificationSound();
        if (isContainsStringUserSetting(R.string.settings_key_notification_sound)) {
            // The key is known to exist here, so the default resource argument is not used.
            return Uri.parse(getStringUserSetting(R.string.settings_key_notification_sound, R.string.settings_default_notification_sound));
        } else {
            return Uri.parse("");
        }
    }

    public boolean isActivationChangeOngoing() {
        return mPreferences.getBoolean(PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE, false);
    }

    public void setActivationChangeOngoingStatus(boolean isOngong) {
        mPreferences.edit().putBoolean(PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE, isOngong).commit();
    }

    /**
     * The stored preference is a 'deactivate' flag, so the result is its inverse; with no value
     * stored the service counts as activated.
     */
    public boolean isServiceActivated() {
        return !getBoolUserSetting(R.string.settings_key_deactivate_service, false);
    }

    public int getNotificationIconId() {
        return R.drawable.notification;
    }

    public int getErrorNotificationIconId() {
        return R.drawable.error_notification;
    }

    /**
     * The message box id is the request code, so each box gets its own PendingIntent, and
     * FLAG_CANCEL_CURRENT replaces any earlier one for the same box.
     */
    public PendingIntent getNotificationIntent(int messageBoxId) {
        Intent notificationIntent = new Intent(mContext, BootStrap.class);
        return PendingIntent.getActivity(mContext, messageBoxId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Intent matching ignores extras, so for the same box id this cancels a PendingIntent built by
     * getNotificationIntent, and the reverse.
     */
    public PendingIntent getNotificationIntentForOneNewMessage(int messageBoxId) {
        Intent notificationIntent = new Intent(mContext, BootStrap.class);
        // open consultation list
        Bundle b = new Bundle();
        b.putString("activity", "consultation");
        notificationIntent.putExtras(b);
        return PendingIntent.getActivity(mContext, messageBoxId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public boolean isPinCodeSet() {
        return mPreferences.getBoolean(PREFERENCE_KEY_PINCODE_SET, false);
    }

    public void setPinCodeSet(boolean isSet) {
        mPreferences.edit().putBoolean(PREFERENCE_KEY_PINCODE_SET, isSet).commit();
    }

    public long getPinCodeLastSetDate() {
        return VVMApplication.getServiceConfiguration().getLongParameter("last_password_change");
    }

    public boolean isSoonDeleted(Message msg) {
        // no soon deleted marker on favorites
        if (FEATURE_FAVORITES.equals(msg.getTag())) {
            return false;
        }

        // Example: with a threshold of 3 days, a message expiring 2 days from now is below now + 3
        // days and is flagged, one expiring in 4 days is not; already expired messages are flagged
        // too.
        long expirationTime = msg.getProperLifeTime();
        long acceptableFrontier = System.currentTimeMillis() + mSoonDeletedThreshold;
        return (expirationTime < acceptableFrontier);
    }

    public float getMarkReadThreshold() {
        return 0.0f;
    }

    public void updateAvailable(boolean isAvailable) {
        mPreferences.edit().putBoolean(PREFERENCE_KEY_UPDATE_AVAILABLE, isAvailable).commit();
    }

    public boolean isUpdateAvailable() {
        return mPreferences.getBoolean(PREFERENCE_KEY_UPDATE_AVAILABLE, false);
    }

    /**
     * Defaults to true, so with nothing stored a license check is reported as needed until
     * setRegistrationNeeded(false) is committed.
     */
    public boolean isNeedRegistration() {
        return mPreferences.getBoolean(PREFERENCE_KEY_LICENSE_CHECK_NEEDED, true);
    }

    public void setRegistrationNeeded(boolean needRegistration) {
        mPreferences.edit().putBoolean(PREFERENCE_KEY_LICENSE_CHECK_NEEDED, needRegistration).commit();
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public boolean isAskForMinorUpdates() {
        return mPreferences.getBoolean(PREFERENCE_KEY_BOUYGUES_ASK_MINOR, true);
    }

    public void setAskForMinorUpdatesStatus(boolean isAsk) {
        mPreferences.edit().putBoolean(PREFERENCE_KEY_BOUYGUES_ASK_MINOR, isAsk).commit();
    }



    public boolean isNeedGroupByContact() {
        return this.mGroupByContact;
    }

    public boolean getIsPermanentNotification() {
        return this.isPermanentNotification;
    }

    public void setPermanentNotification(boolean isPermanentNotification) {
        this.isPermanentNotification = isPermanentNotification;
    }

    /**
     * Trimmed and case-insensitive: 'A' or 'B' give true, a missing parameter gives false; 'B'
     * also satisfies isUserDemandTextMessages, so it turns both modes on.
     */
    public boolean isAutoSynctextMessages() {
        String vtc = VVMApplication.getServiceConfiguration().getParameter("vtc");
        return (vtc != null) && (vtc.trim().equalsIgnoreCase("A") || vtc.trim().equalsIgnoreCase("B"));
    }

    /**
     * 'D' or 'B' give true; 'A' does not, and a missing parameter gives false.
     */
    public boolean isUserDemandTextMessages() {
        String vtc = VVMApplication.getServiceConfiguration().getParameter("vtc");
        return (vtc != null) && (vtc.trim().equalsIgnoreCase("D") || vtc.trim().equalsIgnoreCase("B"));
    }

    /**
     * Only the trimmed value '1' counts; null or any other value gives false.
     */
    public boolean isDisplayTextMessage() {
        String vt = VVMApplication.getServiceConfiguration().getParameter("vt");
        return (vt != null) && vt.trim().equals("1");
    }

    /**
     * Held in memory only; a new instance starts with false.
     */
    public void setGlobalProgressStatus(boolean isOn) {
        isShowProgressIcon = isOn;
    }

    public boolean isShowingGlobalProgressStatus() {
        return isShowProgressIcon;
    }

    public String getSessionIdInvalidMsg() {
        return mContext.getString(R.string.session_id_invalid_msg);
    }

    /**
     * An operator resource value, not a user preference.
     */
    public boolean isAllowRoamingData() {
        return mContext.getResources().getBoolean(R.attr.operator_enable_data_in_roaming);
    }
}
