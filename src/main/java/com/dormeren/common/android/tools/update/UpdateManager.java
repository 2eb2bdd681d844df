/*
 * Base for update checkers. A subclass implements checkForUpdates, which runs on one background
 * thread created in the constructor and started by start(). Results go through onUpdateAvailable
 * to an optional listener. UpdateInfos is the result record: subclasses in this package fill it
 * field by field, and listeners read it through getters.
 */
package com.dormeren.common.android.tools.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dormeren.common.android.ui.toolkit.Application;

public abstract class UpdateManager {

	protected static final String TAG = Application.getApplicationTag() + "-"
			+ UpdateManager.class.getSimpleName();

	public interface OnUpdateAvailableListener {
		void onUpdateAvailable(UpdateInfos infos);
	}

	protected final UpdateInfos				mUpdateInfos	= new UpdateInfos();

	private final OnUpdateAvailableListener	mListener;
	/**
	 * Created once per manager, so start may be called only once. A second call makes Thread.start
	 * throw IllegalThreadStateException.
	 */
	private final Thread					mThread;

	protected UpdateManager(final OnUpdateAvailableListener listener) {
		mListener = listener;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				checkForUpdates();
			}
		});
	}

	public void start() {
		mThread.start();
	}

	/*
	 * Invoked when an update has been found...
	 */
	protected synchronized void onUpdateAvailable(final UpdateInfos infos) {
		// Runs on the caller's thread, normally the checking thread. Synchronizing on the manager
		// delivers concurrent reports one at a time, and a null listener drops them.
		if (null != mListener)
			mListener.onUpdateAvailable(infos);
	}

	protected abstract void checkForUpdates();

	/**
	 * Non-static inner class, so each instance is bound to a manager. Its fields default to "no
	 * update".
	 */
	public class UpdateInfos {

		String	mUpdateText			= null;

		int		mUpdateVersionCode	= 0;

		boolean	mMinorUpdate		= false;
		boolean	mMajorUpdate		= false;
		boolean	mUpdate				= false;

		Uri		mUpdatePackage		= null;

		/*
		 * Package descriptor...
		 */
		public String getUpdateText() {
			return mUpdateText;
		}

		public int getUpdateVersionCode() {
			return mUpdateVersionCode;
		}

		public boolean isMinorUpdate() {
			return mMinorUpdate;
		}

		public boolean isMajorUpdate() {
			return mMajorUpdate;
		}

		public boolean isUpdate() {
			return mUpdate;
		}

		public Uri getUpdatePackage() {
			return mUpdatePackage;
		}

		/*
		 * Use those methods to manage process of the update package
		 */
		public Intent getUpdateIntent() {
			// Builds a view intent for the package Uri with the APK MIME type, which the system
			// routes to the package installer.
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(mUpdatePackage, "application/vnd.android.package-archive");
			return intent;
		}

		public void startUpdateProcess(final Context context) {
			// The intent carries no FLAG_ACTIVITY_NEW_TASK, so the context should be an Activity.
			context.startActivity(getUpdateIntent());
		}

	}
}
