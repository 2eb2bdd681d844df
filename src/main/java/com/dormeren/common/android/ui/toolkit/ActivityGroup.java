/*
 * Activity group base that declines all search requests and lets a caller finish the group through
 * exit().
 */
package com.dormeren.common.android.ui.toolkit;

/**
 * <b><code>ActivityGroup</code></b> is a base class for groups of activities.
 */

public class ActivityGroup extends android.app.ActivityGroup {

	/**
	 * Inner class, so it needs an enclosing group instance. Its message names the activity by its
	 * short component name.
	 */
	public class OnCreateActivityFinishException extends RuntimeException {

		private static final long serialVersionUID = -381867791077495724L;

		public OnCreateActivityFinishException(android.app.Activity activity) {
			super(
					"finish() called during OnCreate() of activity "
							+ activity.getComponentName().toShortString());
		}
	}

	/**
	 * Returning false starts no search UI. Because Activity forwards its children's requests here,
	 * hosted activities get none either.
	 */
	@Override
	public boolean onSearchRequested() {
		// XXX: I am not sure we should let go... Need more research on this
		// one...
		return false;
	}

	public void exit() {
		// Calls the platform finish directly, skipping any finish override in subclasses.
		super.finish();
	}

}
