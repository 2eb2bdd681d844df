/*
 * Wraps another Adapter and hands every list call to it, keeping its own list of DataSetObservers.
 * Each observer registered here goes both to BaseAdapter's own observable and to the wrapped
 * adapter, so a change on either side reaches it. The list lets setWrappedAdapter move the
 * observers when the wrapped adapter is replaced.
 */
package com.dormeren.common.android.ui.toolkit;

import java.util.ArrayList;
import java.util.List;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * An adapter that hands every call to the adapter it wraps. The wrapped adapter may be swapped:
 * the registered observers move to the new one and are told of the change.
 */
public abstract class AdapterWrapper extends BaseAdapter {

	protected Adapter mAdapter;

	/**
	 * Observers registered through this wrapper. A duplicate registration is stored twice, and
	 * each unregister removes one entry.
	 */
	private final List<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

	public AdapterWrapper(Adapter adapter) {
		mAdapter = adapter;
	}

	protected void setWrappedAdapter(Adapter adapter) {
		// Each observer leaves the old adapter and joins the new one before mAdapter changes; a
		// null side is skipped.
		for (DataSetObserver observer : mObservers) {
			if (null != mAdapter) {
				mAdapter.unregisterDataSetObserver(observer);
			}
			if (null != adapter) {
				adapter.registerDataSetObserver(observer);
			}
		}
		mAdapter = adapter;
		// Runs after mAdapter is set, so observers that requery see the new adapter's count and
		// items.
		notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		mObservers.add(observer);
		if (null != mAdapter) {
			mAdapter.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		mObservers.remove(observer);
		if (null != mAdapter) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public int getCount() {
		return null == mAdapter ? 0 : mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Needs a wrapped adapter; without one getCount gives 0, so lists ask for no item.
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return null != mAdapter && mAdapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mAdapter.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		// With no wrapped adapter this gives 1, because the platform's list views reject a view
		// type count below 1.
		return null == mAdapter ? 1 : mAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
}
