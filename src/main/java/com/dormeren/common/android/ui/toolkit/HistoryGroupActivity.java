package com.dormeren.common.android.ui.toolkit;

import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.Stack;
import java.util.UUID;

/**
 * This class extends ActivityGroup to provide its children activities with
 * history browsing capabilities.<br>
 * Internally, navigation is implemented by stacking/un-stacking children
 * activity instances inside a back-stack, each one under its own id.<br>
 * This allows clients to embed 2 different instances of the same activity.<br>
 * Also handles the options menu for the embedded activities.
 */
public class HistoryGroupActivity extends ActivityGroup {

	/**
	 * The tag combines the application tag with this class's simple name.
	 */
	private static final String TAG = Application.getApplicationTag() + "-" + HistoryGroupActivity.class.getSimpleName();

	/**
	 * Back-stack of the ids of the embedded activities.
	 */
	private final Stack<String> mHistory = new Stack<String>();

	private static final LinearLayout.LayoutParams LAYOUT_PARAMS = new LinearLayout.LayoutParams(
	    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f);

	/**
	 * Whether the user is leaving the group, and whether the options menu is
	 * currently opened (no embedded activity is started while it is).
	 */
	private boolean mUserLeaving, mOptionMenuOpened;
	/**
	 * Set while an embedded activity is being started: a child finishing
	 * during that time makes {@link #finishFromChild(android.app.Activity)}
	 * throw an {@link OnCreateActivityFinishException}.
	 */
	private volatile boolean mStartingActivity;
	/**
	 * Set when an external activity is started, so that leaving the group is
	 * not handled as a press on 'home'.
	 */
	private boolean mUserExternal;
	/**
	 * The container that hosts the embedded activities.
	 */
	private FrameLayout mActivitiesZone = null;
	/**
	 * Extras handed from a finishing child to the next started one.
	 */
	private Bundle mBundle = null;
	/**
	 * The field that keeps references on child Activities.
	 */
	private final LocalActivityManager mManager;

	/**
	 * The container is looked up on first use and cached. While it is not found, the lookup is
	 * retried on every call.
	 */
	private FrameLayout getActivitiesZone() {
		if (null == mActivitiesZone)
			mActivitiesZone = (FrameLayout) findViewById(R.id.activities_zone);
		return mActivitiesZone;
	}

	{
		// The manager is fetched once, when the group is constructed, so the field can stay final.
		mManager = getLocalActivityManager();
	}

	/**
	 * Activities started directly from this group are external ones.
	 */
	@Override
	public void startActivity(Intent intent) {
		mUserExternal = true;
		super.startActivity(intent);
	}
	
	/**
	 * Starts an embedded activity. If <code>id</code> corresponds to an 
	 * existing activity and no intent is given, that activity is started again with its own intent.
	 *
	 * @param id the unique id of the activity to start/instantiate
	 * @param intent the intent describing the activity, if requesting to start a new one
	 * @return <code>true</code> the activity was instantiated and started, else <code>false</code>.
	 */
	protected synchronized boolean startEmbeddedActivity(String id, Intent intent) {
		/**
		 * No embedded activity is started while the options menu is opened.
		 */
		if (mOptionMenuOpened)
			return false;
		Intent theIntent = intent;
		android.app.Activity childActivity = mManager.getActivity(id);
		/**
		 * If the desired embedded activity already exists, get back to it.
		 */
		if (null != childActivity && null == theIntent)
			theIntent = childActivity.getIntent();
		if (null != theIntent) {
			/**
			 * Transfer the extras left by the previous activity to the one
			 * about to be started.
			 */
			if (null != mBundle) {
				theIntent.putExtras(mBundle);
				mBundle = null;
			}
			/**
			 * See note in the block of 'finishFromChild(Activity)'.
			 */
			mStartingActivity = true;
			// The current id is kept so that, if the new child finishes during its creation, the
			// group can go back to it.
			String saved = mManager.getCurrentId();
			try {
				// A null window leaves the container and its current view untouched.
				Window win = mManager.startActivity(id, theIntent);
				if (null == win) {
					return false;
				}
				View v = win.getDecorView();

				/**
				 * Replace the content of the container with the view of the
				 * started activity and give it the focus.
				 */
				getActivitiesZone().removeAllViews();
				getActivitiesZone().addView(v, LAYOUT_PARAMS);
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				
				// Only a child that existed before this call has its title copied here. For a new
				// child, the label is left as it is.
				if(null != childActivity) {
					/**
					 * Update the title label with the title of the resumed activity.
					 */
					TextView title = (TextView)findViewById(R.id.title_text);
					if(null != title)
						title.setText(childActivity.getTitle());
				}
			} catch (RuntimeException re) {
				/**
				 * Only a child finishing while being created is handled here.
				 */
				if (!(re.getCause() instanceof OnCreateActivityFinishException))
					throw re;
				// The cause is the exception thrown by finishFromChild while mStartingActivity was
				// set.
				Log.v(TAG, String.format("%s [id:%s]", re.getCause().getMessage(), id));
				/**
				 * Drop the activity and go back to the previous one, if any.
				 */
				mManager.destroyActivity(id, true);
				// This recursive call restarts the previous child with its own intent. saved is
				// null when no child was shown.
				if (null != saved)
					startEmbeddedActivity(saved, null);
				return false;
			} finally {
				// The flag is cleared even when an exception escapes, so later finishes go through
				// the normal path.
				mStartingActivity = false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The child is looked up by the title resource id turned into a string, so it must have been
	 * started under that id. The global sync status is set before the bar is touched.
	 */
	protected void refresh(int title, boolean isSyncing) {
		if(null != mManager) {
			ProgressBar bar = (ProgressBar)mManager.getActivity(String.valueOf(title)).findViewById(R.id.refresh_progressbar);
			VVMApplication.setSyncStatus(isSyncing);
			if(isSyncing)
				bar.setVisibility(View.VISIBLE);
			else bar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each pop resumes the previous child and destroys the current one. At the end, only the
	 * bottom activity remains.
	 */
	protected synchronized void clearHistory() {
		/*
		 * Unstack every embedded activity, back to the first one.
		 */
		while (!mHistory.empty())
			if (null == popHistory())
				break;
	}

	/**
	 * Only intents resolved to a component of this package are internal. An intent that resolves
	 * to nothing counts as external.
	 */
	private boolean checkNonExternalActivity(Intent intent) {
		ComponentName componentName = intent.resolveActivity(getPackageManager());
		return (null != componentName && getPackageName().equals(componentName.getPackageName()));
	}

	/**
	 * Activities of this application are embedded and stacked; others are
	 * started by Android as usual.
	 */
	@Override
	public synchronized void startActivityFromChild(android.app.Activity child, final Intent intent, int requestCode) {
		if (!checkNonExternalActivity(intent)) {
			/*
			 * Starting an external activity: leaving the group must not be
			 * handled as a press on 'home'.
			 */
			this.mUserExternal = true;
			super.startActivityFromChild(child, intent, requestCode);
		} else
			pushHistory(intent);
	}

	@Override
	public synchronized void finishFromChild(android.app.Activity child) {
		/* A child finishing while it is being started is reported to
		 * startEmbeddedActivity(String, Intent) through an exception.
		 */
		if (mStartingActivity)
			throw new OnCreateActivityFinishException(child);
		// With an empty history, only the child currently shown can finish the group. Other
		// children finishing are ignored.
		if (mHistory.empty()) {
			if(this.mManager.getCurrentActivity() == child)
				super.finishFromChild(child);
		} else {
			/**
			 * We propagate the bundle, coming from the left activity, to the
			 * about to be launched one after the finish.
			 */
			mBundle = child.getIntent().getExtras();
			this.popHistory();
		}
	}
		
	/**
	 * Each new child gets a random id, so the same activity can be stacked twice. The previous id
	 * is pushed only if the start succeeded, so every stacked id can be returned to.
	 */
	private void pushHistory(Intent intent) {
		String saved = mManager.getCurrentId();
		String newid = UUID.randomUUID().toString();
		if(startEmbeddedActivity(newid, intent))
			mHistory.push(saved);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Read in onStop to tell leaving the app apart from starting an external activity.
		this.mUserLeaving = true;
		super.onUserLeaveHint();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * We re-status both: user was not leaving the activity and ..by
		 * external type
		 */
		this.mUserLeaving = this.mUserExternal = false;
	}

	@Override
	protected void onStop() {
		/**
		 * The user left the group without starting an external activity.
		 */
		if (this.mUserLeaving && !this.mUserExternal)
			this.onHomePressed();
		super.onStop();
	}
	
	/**
	 * Subclasses may override this. By default the group finishes.
	 */
	protected void onHomePressed() {
		this.finish();
	}
	
	/**
	 * Goes back to the previous embedded activity and destroys the current one.
	 *
	 * @return the id of the activity gone back to, or null if its start was refused
	 */
	private String popHistory() {
		// pop throws EmptyStackException on an empty history, so callers check first. The previous
		// child is shown before the current one is destroyed. A refused start keeps both, and the
		// entry, unless the previous child is gone.
		String last = mHistory.pop();
		String current = mManager.getCurrentId();
		if (startEmbeddedActivity(last, null))
			mManager.destroyActivity(current, true);
		else if (null != mManager.getActivity(last)) {
			mHistory.push(last);
			return null;
		}
		return last;
	}

	@Override
	protected synchronized void onChildTitleChanged(android.app.Activity childActivity, CharSequence title) {
		TextView titleView = (TextView) this.findViewById(R.id.title_text);
		if(null != titleView)
			titleView.setText(title);
	}

	
	/**
	 * From API level 14 on, on devices without a permanent menu key, the menu
	 * is always shown.
	 */
	@Override
	public synchronized boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true without the default handling keeps the menu available on devices without
		// a menu key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(this).hasPermanentMenuKey())
			return true;
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * No embedded activity is started while the menu is opened. A menu already
	 * prepared without items is not shown, and then not closed either.
	 */
	@Override
	public synchronized boolean onMenuOpened(int featureId, Menu menu) {
		if (Window.FEATURE_OPTIONS_PANEL == featureId)
			mOptionMenuOpened = (null == menu || menu.hasVisibleItems());
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public synchronized void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// The flag is cleared only after the default handling, so starts stay blocked until the
		// menu is closed.
		mOptionMenuOpened = false;
	}

	/**
	 * Opens the options menu when the menu key is released.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (event.getRepeatCount() > 0 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			/*
			 * Repeated menu key events are swallowed.
			 */
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
			// Only the release opens the menu. The first press goes on to the default dispatch.
			this.openOptionsMenu();
		} else
			handled = super.dispatchKeyEvent(event);
		return handled;
	}

}
