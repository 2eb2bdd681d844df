package com.dormeren.common.android.ui.toolkit;

/**
 * This is a simple extension to the <i>PreferenceActivity</i> class which
 * provides support for {@link #onSearchRequested() search requests} for activities embedded in an {@link ActivityGroup}.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	@Override
	public boolean onSearchRequested() {
		//Inside an activity group, let the group handle the search request
		android.app.Activity parent = getParent();
		// With no parent, or a parent that is not a group, the default search handling applies.
		return parent instanceof ActivityGroup ? ((ActivityGroup)parent).onSearchRequested() :
			super.onSearchRequested();
	}
}
