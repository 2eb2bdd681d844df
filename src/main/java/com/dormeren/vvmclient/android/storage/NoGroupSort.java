/*
 * ChronologicGroupSort with grouping turned off in its constructor.
 */
package com.dormeren.vvmclient.android.storage;

/**
 * No grouping: every message is its own group, newest first.
 */
public class NoGroupSort extends ChronologicGroupSort {

	public NoGroupSort() {
		allowGrouping(false);
	}
}
