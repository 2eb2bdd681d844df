package com.dormeren.common.android.ui.toolkit;

import android.widget.Adapter;

/**
 * An {@link AdapterWrapper} whose subclasses decide, for a given item,
 * whether to move forward from it.
 */
public abstract class SmartUpdateAdapter extends AdapterWrapper {

	public SmartUpdateAdapter(Adapter adapter) {
		super(adapter);
	}
	
	/**
	 * Subclasses decide this for each item. true means moving forward from it.
	 */
	public abstract boolean shallMoveForwardFrom(Object o);
	
}
