/*
 * Shows stored messages as an expandable list of groups and their messages. handleIntent reads a
 * title, a selection filter and the names of group-sort classes from the launching intent's
 * extras. It queries VVMProvider.Messages with that filter, wraps the rows in a MessageGroupCursor
 * and binds it through the inner Adapter, which asks that cursor for each group's child cursor.
 * Clicks and context menus are handled by the MessageViewWrapper attached to each row view. A
 * preference listener redraws the rows or requeries the cursor when display or grouping settings
 * change.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.ExpandableListActivity;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.GroupSort;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.storage.NoGroupSort;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListGroup;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.ui.MessageViewWrapper;

public class MessageList extends ExpandableListActivity implements
		ExpandableListView.OnGroupClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Read once when the activity is constructed, so later changes to this setting are not seen by
	 * this instance.
	 */
	private boolean isPermanentNotification = VVMApplication
			.getConfiguration().getIsPermanentNotification();
	private String mCurrentFilter = null;
	private GroupSort mCurrentGroupSort = null;
	MessageGroupCursor mCursor = null;
	private Configuration mConf = null;

	/**
	 * Key of the message last clicked or long-clicked; set by onItemLongClick, onChildClick and
	 * onGroupClick.
	 */
	long mCurrentItemId = 0l;
	ExpandableListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the layout
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		View viewToLoad = LayoutInflater.from(this).inflate(
				R.layout.messagelist_activity, null);
		setContentView(viewToLoad);

		mConf = VVMApplication.getConfiguration();

		// get the list
		mList = getExpandableListView();
		mList.setOnGroupClickListener(this);
		mList.setOnItemLongClickListener(this);

		registerForContextMenu(mList);

		// mSettingsListener calls mList.invalidateViews, so it is registered only after mList has
		// been assigned above.
		mConf.registerPreferenceChangeListener(mSettingsListener);

		VVMApplication.setMenuKey(this);
	}

	@Override
	protected void onResume() {
		// Clears or refreshes the unread notification each time the list comes to the foreground.
		removeNotificationForInbox();
		super.onResume();

		handleIntent();

		ProgressBar btn = ((ProgressBar) MessageList.this
				.findViewById(R.id.refresh_progressbar));
		// The spinner mirrors the application's sync flag each time the activity resumes.
		if (VVMApplication.getSyncStatus())
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.GONE);

		VVMApplication.setSpeakerphone(this);
	}

	private void handleIntent() {
		String filter = null;
		GroupSort groupSort = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key reads as 0, which leaves the layout's title text unchanged.
			int titreId = extras
					.getInt("com.dormeren.vvmclient.android.ui.intent.extra.title");
			if (titreId != 0) {
				TextView titre = (TextView) findViewById(R.id.title_text);
				if (titre != null) {
					titre.setText(titreId);
				}
			}

			filter = extras
					.getString("com.dormeren.vvmclient.android.ui.intent.extra.specialization");
			groupSort = getActiveGroupMethod(extras);
		}

		// Without a filter nothing is queried, and any cursor already bound stays in place.
		if (filter == null) {
			Log.e(VVMApplication.getApplicationTag(), "filter cant be null");
		} else {
			// A different filter or sort object closes the current cursor, so the block below
			// builds a new one.
			if (!filter.equals(mCurrentFilter) || mCurrentGroupSort != groupSort) {
				mCurrentFilter = filter;
				mCurrentGroupSort = groupSort;
				if (mCursor != null) {
					mCursor.close();
					// Once closed, the cursor is released from activity management so the
					// lifecycle no longer deactivates or requeries it.
					stopManagingCursor(mCursor);
					mCursor = null;
				}
			}
			if (mCursor == null) {
				ContentResolver cr = getContentResolver();
				if (cr != null) {
					// The filter is passed as the raw selection clause, with no selection
					// arguments and the provider's default order.
					Cursor tmpCursor = cr.query(VVMProvider.Messages.CONTENT_URI,
							MessageListItem.MESSAGE_QUERY_FIELDS, mCurrentFilter,
							null, null);
					if (tmpCursor != null) {
						mCursor = new MessageGroupCursor(tmpCursor,
								mCurrentGroupSort);
						startManagingCursor(mCursor);
						// Each rebuilt cursor gets a fresh Adapter, replacing the one bound
						// before.
						setListAdapter(new Adapter(mCursor, this));
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		handleIntent();
	}

	private GroupSort getActiveGroupMethod(Bundle extras) {
		String className = null;

		// The grouping setting picks which extra supplies the GroupSort class name.
		if (mConf.isGroupMessages()) {
			className = extras
					.getString("com.dormeren.vvmclient.android.ui.intent.extra.group.on");
		} else {
			className = extras
					.getString("com.dormeren.vvmclient.android.ui.intent.extra.group.off");
		}

		GroupSort g = null;
		try {
			Class<?> clazz = Class.forName(className);
			g = (GroupSort) clazz.newInstance();
		} catch (Exception e) {
			g = new NoGroupSort();
		}
		return g;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in handleIntent would still return the old intent and
		// ignore the new extras.
		setIntent(intent);
		handleIntent();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		mCurrentItemId = MessageViewWrapper
				.getFromView(view).getMessage().getKey();
		// Returning false lets the long click go on to open the context menu registered in
		// onCreate.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		MessageViewWrapper.createContextMenu(menu,
				((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).targetView, true);
		removeNotificationForInbox();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			// The cursor is deactivated while the selected action changes the message, then
			// requeried so the list shows the result.
			mCursor.deactivate();
			MessageViewWrapper.handleContextMenuClick(item,
					((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).targetView);
			mCursor.requery();
			return true;
		}
		return false;
	}
	
	public void launchMessageConsultationActivity(Message message) {
		Intent intent = new Intent();
		intent.setClass(this, MessageDetailActivity.class);
		Bundle bundle = new Bundle ();
		// The message travels as a Serializable extra under the key "MESSAGE_OBJ".
		bundle.putSerializable("MESSAGE_OBJ", message);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {

		MessageViewWrapper wrapper = MessageViewWrapper.getFromView(view);
		boolean ret = false;

		if (wrapper instanceof MessageListItem) {
			MessageListItem childWrapper = (MessageListItem) wrapper;
			mCurrentItemId = childWrapper.getMessage().getKey();
			// The wrapper's answer becomes the return value; true tells the list the click was
			// consumed.
			ret = childWrapper.handleItemClick();
		}

		return ret;
	}

	@Override
	public boolean onGroupClick(final ExpandableListView parent,
			final View view, final int groupPosition, final long id) {

		MessageViewWrapper wrapper = MessageViewWrapper.getFromView(view);
		boolean ret = false;

		if (wrapper instanceof MessageListGroup) {
			MessageListGroup groupWrapper = (MessageListGroup) wrapper;
			mCurrentItemId = groupWrapper.getMessage().getKey();
			ret = groupWrapper.handleItemClick();
		}
		// On API levels above 7, an unhandled group click is replayed on a later pass: other
		// groups are collapsed, then the click is performed again with this listener removed. This
		// lets the list expand or collapse the group without re-entering onGroupClick, and the
		// listener is restored afterwards. Returning true stops the list from also handling the
		// original click.
		if (!ret && Build.VERSION_CODES.ECLAIR_MR1 < Build.VERSION.SDK_INT) {
			mList.post(new Runnable() {
				public void run() {
					collapseAllBut(groupPosition);
					mList.setOnGroupClickListener(null);
					mList.performItemClick(view, groupPosition, id);
					mList.setOnGroupClickListener(MessageList.this);
				}
			});
			ret = true;
		}

		removeNotificationForInbox();
		return ret;
	}

	/**
	 * Recursively clears each background's callback and empties every ViewGroup, visiting children
	 * before removing them.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onDestroy() {
		// The cursor is closed and released before super.onDestroy, mirroring the rebuild path in
		// handleIntent.
		if (mCursor != null) {
			mCursor.close();
			stopManagingCursor(mCursor);
			mCursor = null;
		}
		super.onDestroy();
		System.gc();
	}

	private void removeNotificationForInbox() {
		// Acts only when the activity title equals the unread-tab string. With a permanent
		// notification it is refreshed; otherwise it is cancelled.
		if (getTitle().toString().equals(
				getResources().getString(R.string.navigation_tab_unread))) {
			if (isPermanentNotification) {
				NewMessageNotification notification = new NewMessageNotification();
				notification.newRemotelyModifiedMessages();
			} else {
				NewMessageNotification.cancelNotification();
			}
		}
	}

	/**
	 * Each row view is created once with its wrapper and later rebound by passing the cursor at
	 * the row's position to the wrapper's update method.
	 */
	final private static class Adapter extends CursorTreeAdapter {

		public Adapter(MessageGroupCursor cursor, Context context) {
			super(cursor, context);
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			MessageListItem item = (MessageListItem) MessageViewWrapper
					.getFromView(view);
			item.update(cursor);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			MessageListGroup group = (MessageListGroup) MessageViewWrapper
					.getFromView(view);
			group.update(cursor);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor cursor) {
			// A group's children come from the cursor held by the group entry at the group
			// cursor's current position.
			return ((MessageGroupCursor) cursor).getCurrent().getCursor();
		}

		@Override
		protected View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {
			return new MessageListItem(context).getView();
		}

		@Override
		protected View newGroupView(Context context, Cursor cursor,
				boolean isExpanded, ViewGroup parent) {
			return new MessageListGroup(context).getView();
		}
	}

	void collapseAllBut(int current) {
		ExpandableListAdapter adapter = mList.getExpandableListAdapter();
		// For example, with N = 3 and current = 1, groups 0 and 2 are collapsed if expanded, and
		// group 1 is left as it is.
		final int N = adapter.getGroupCount();
		for (int i = 0; i < N; i++) {
			if (current != i && mList.isGroupExpanded(i))
				mList.collapseGroup(i);
		}
	}

	public void onGroupExpand(int current) {
		// Keep only one group expanded on API levels below 8
		if (Build.VERSION_CODES.FROYO > Build.VERSION.SDK_INT) {
			collapseAllBut(current);
			setSelectedGroup(current);
		}
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences settings,
				String key) {
			// Keys under the display prefix only need the visible rows redrawn; toggling message
			// grouping requeries the cursor.
			if (key.startsWith(getString(R.string.settings_groupkey_display))) {
				mList.invalidateViews();
			} else {
				if (key.equals(getString(R.string.settings_key_group_messages))) {
					if (mCursor != null) {
						mCursor.requery();
					}
				}
			}
		}
	};
}
