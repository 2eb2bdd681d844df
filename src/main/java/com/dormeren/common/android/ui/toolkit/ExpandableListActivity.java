package com.dormeren.common.android.ui.toolkit;

/**
 * ExpandableListActivity is the expandable list equivalent to the {@link android.app.Activity} class.
 */
public class ExpandableListActivity extends android.app.ExpandableListActivity {
	@Override
	public boolean onSearchRequested() {
		final android.app.Activity parent = getParent();
		// Inside an ActivityGroup, the search request goes to the parent so the group handles it.
		if (parent instanceof ActivityGroup) {
			return parent.onSearchRequested();
		} else {
			return super.onSearchRequested();
		}
	}
}
