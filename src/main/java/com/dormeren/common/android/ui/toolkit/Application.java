/*
 * Keeps application-wide state in static fields filled once in onCreate: the log tag, label,
 * version code and name, major and minor numbers, the DEBUG flag, and the Context. The static
 * helpers read these fields and a private SharedPreferences file, so none of them work before
 * onCreate has set mContext. A stored version code lets callers tell a fresh install from an
 * upgrade. synchronizeStoredVersionCode records the running version once that has been handled.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cyvitec.vvmclient.android.R;

/**
 * 
 * <b>Application</b> super class offers basics variable and function that
 * allows to get useful data for the application
 * 
 */
public abstract class Application extends android.app.Application {

	/**
	 * Marks that no version code has ever been stored; appFreshInstall and appUpdated both depend
	 * on it.
	 */
	public static final int								APP_VERSION_ABSENT	= -1;

	private static final String							SHARED_PREFS_NAME	= Application.class.getName()
																					+ ".preferences";
	private static final String							IS_NUT_LAUNCHED		= "is_nut_launched";
	private static final String							PREFERENCE_APP_VERSION	= "app_version";

	/**
	 * Default tag used until setupApplicationTag replaces it. Classes whose static TAG fields are
	 * initialised before that keep this value.
	 */
	protected static String								mApplicationTag		= "STW";

	protected static String								mName;
	protected static int								mVersionCode;
	protected static String								mVersionName;
	protected static int								mMajor;
	protected static int								mMinor;
	protected static Context							mContext			= null;

	// TODO move this in other class
	public static boolean								DEBUG				= true;
	

	@Override
	public void onCreate() {
		super.onCreate();

		// The tag is set first so the log lines below use it. mContext must be set before
		// getSharedPreferences is called further down.
		setupApplicationTag();
		mContext = this;

		// Try to get build name
		try {
			final PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			final int flags = getPackageManager().getApplicationInfo(getPackageName(), 0).flags;

			mName = getString(info.applicationInfo.labelRes);
			mVersionCode = info.versionCode;
			mVersionName = info.versionName;
			// DEBUG follows the manifest's debuggable flag. It starts as true and stays true if
			// the package lookup fails.
			DEBUG = (ApplicationInfo.FLAG_DEBUGGABLE == (flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
		catch (final PackageManager.NameNotFoundException nnfe) {
			// Fallback when package info is unavailable: the label comes from app_name, and "1.0"
			// later parses to major 1, minor 0.
			mName = getString(R.string.app_name);
			mVersionCode = 1;
			mVersionName = "1.0";
		}

		// Splits on a literal dot. "2.5.1" gives major 2 and minor 5, "3" gives major 3 with minor
		// left at 0, and a non-numeric first part such as "beta" gives major 1.
		final String[] numbers = TextUtils.split(mVersionName, "\\.");
		if (0 < numbers.length) {
			try {
				mMajor = Integer.parseInt(numbers[0]);
			}
			catch (final NumberFormatException nfe) {
				mMajor = 1;
			}

			if (1 < numbers.length) {
				try {
					mMinor = Integer.parseInt(numbers[1]);
				}
				catch (final NumberFormatException nfe) {
					mMinor = 0;
				}
			}
		}
		// Read only for the log line; onCreate never writes the stored version.
		final int storedVersion = getSharedPreferences().getInt(
				Application.PREFERENCE_APP_VERSION, Application.APP_VERSION_ABSENT);

		final String build = mContext.getString(R.string.app_build);
		Log.i(getApplicationTag(),
				mContext.getString(R.string.preferences_about_dialog_text, build));
		Log.i(getApplicationTag(), "[build:" + build + "]" + "\n[debug:" + DEBUG + "]"
				+ "\nversion check:" + "\n\t - running version = " + mVersionCode + "\n\t - stored version  = "
				+ storedVersion + "\n\t - update          = "
				+ Boolean.toString(appUpdated()) + "\n\t - fresh-install   = "
				+ Boolean.toString(appFreshInstall()));
	}
	
	/**
	 * Checks if the running version code is newer than the stored one...
	 */
	public static boolean appUpdated() {
		// True only for an upgrade over a recorded version. Stored 4 with running 5 gives true; a
		// fresh install (stored APP_VERSION_ABSENT) or equal versions give false.
		final int storedVersion = getSharedPreferences().getInt(
				Application.PREFERENCE_APP_VERSION, Application.APP_VERSION_ABSENT);

		return (mVersionCode > storedVersion) && (Application.APP_VERSION_ABSENT != storedVersion);
	}

	//if nut notification has been set at least once
	public static void updateNutStatus(){
		// This class only ever writes true to the flag, so once set it stays set.
		getSharedPreferences().edit().putBoolean(IS_NUT_LAUNCHED, true).commit();
	}
	
	public static boolean getNutStatus(){
		return getSharedPreferences().getBoolean(IS_NUT_LAUNCHED, false);
	}
	
	public static void setSimChanged(boolean changed)
	{
		// commit writes synchronously, so the value is stored when this returns.
		getSharedPreferences().edit().putBoolean("sim_changed",changed).commit();
	}
	public static boolean getSimChanged()
	{
		return getSharedPreferences().getBoolean("sim_changed", false);
	}

	/**
	 * Checks if it is the first time the application is started
	 */
	public static boolean appFreshInstall() {
		final int storedVersion = getSharedPreferences().getInt(
				Application.PREFERENCE_APP_VERSION, Application.APP_VERSION_ABSENT);

		// Stays true until synchronizeStoredVersionCode first writes a version code.
		return Application.APP_VERSION_ABSENT == storedVersion;
	}

	public static void synchronizeStoredVersionCode() {
		// After this, appFreshInstall is false, and appUpdated stays false until a newer build
		// runs.
		getSharedPreferences().edit().putInt(Application.PREFERENCE_APP_VERSION, mVersionCode)
				.commit();
	}

	public static SharedPreferences getSharedPreferences() {
		// Needs onCreate to have run, since mContext is null before then.
		return mContext.getSharedPreferences(Application.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getName() {
		return mName;
	}

	public static int getVersionCode() {
		return mVersionCode;
	}

	public static String getVersionName() {
		return mVersionName;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only media is reported as unavailable.
	 */
	public static boolean isExternalStorageAvailable() {
		// Check that external storage is available
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static Uri getResourceUri(final int resId) {
		// Builds a URI with the android.resource scheme, the package name as authority, and the
		// numeric resource id as path.
		return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				.authority(mContext.getPackageName()).path(Integer.toString(resId)).build();
	}

	public static int getVersionMajor() {
		return mMajor;
	}

	public static int getVersionMinor() {
		return mMinor;
	}

	public static String getApplicationTag() {
		return mApplicationTag;
	}

	/**
	 * Do not let application tag empty or null...
	 */
	protected abstract void setupApplicationTag();
}
