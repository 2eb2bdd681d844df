/*
 * When the parent is this package's ActivityGroup, the forwarded request returns false and no
 * search starts. Standalone activities keep the default search behaviour.
 */
package com.dormeren.common.android.ui.toolkit;

/**
 * <b><code>Activity</code></b> is a base class for activities. Search requests
 * are forwarded to the parent when it is an {@link ActivityGroup}.
 */

public class Activity extends android.app.Activity {

	@Override
	public boolean onSearchRequested() {
		android.app.Activity parent = getParent();

		if (parent instanceof ActivityGroup) {
			return parent.onSearchRequested();
		}
		else {
			return super.onSearchRequested();
		}
	}

}
