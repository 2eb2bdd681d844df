/*
 * A horizontal row of tab buttons, one CounterOverlayButton per TabInfo. Each button carries its
 * TabInfo as its tag. A click asks the optional listener whether to switch, then marks the button
 * selected and records its index. While the bar is attached, a content observer on the messages
 * URI requests a layout when messages change. onLayout then re-queries each tab's count filter and
 * updates the badge counts.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.CounterOverlayButton;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.VVMProvider.Messages;
import com.dormeren.vvmclient.android.tools.TabSetupLoader.TabInfo;
import com.dormeren.vvmclient.android.tools.VVMApplication;

public class NavigationBar
  extends LinearLayout
  implements View.OnClickListener {

  /**
   * Each tab gets weight 1, so visible tabs share the width equally; GONE tabs take no space.
   */
  private final static LinearLayout.LayoutParams LAYOUT_PARAMS =
    new LinearLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.FILL_PARENT,
      1.0f);

  private NewMessageNotification messageNotification = new NewMessageNotification();

  private Context mContext = null;

  public interface OnTabChangedListener {
    /**
     * Returning false vetoes the switch, leaving the selection and index unchanged.
     */
    public boolean onTabChanged(TabInfo oldTab, TabInfo newTab);
  }

  private OnTabChangedListener mOnTabChangedListener = null;

  private int mCurrentTabIndex = 0;

  public NavigationBar(Context context) {
    super(context);
    setup(context);
  }

  public NavigationBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  public void setOnTabChangedListener(OnTabChangedListener listener) {
    mOnTabChangedListener = listener;
  }

  public boolean setCurrentTab(int index) {
    // Only indexes inside the child range are accepted. This path changes the selected state only:
    // it does not consult the listener.
    if (getChildCount() > index && index >= 0) {
      selectTab(getChildAt(index));
      return true;
    }
    return false;
  }

  public int getCurrentTab() {
    return mCurrentTabIndex;
  }

  public void refresh() {
    for (int i = 0; i < getChildCount(); i++) {
      View tab = getChildAt(i);
      TabInfo tabInfo = (TabInfo) tab.getTag();
      applyTabDisabled(tab, tabInfo);
    }
  }

  public void addTab(TabInfo tabInfo) {
    CounterOverlayButton vb = new CounterOverlayButton(mContext);
    vb.setBackgroundResource(R.drawable.navigationbar_btn_back);
    vb.setImageResource(tabInfo.getIconId());
    addView(vb, LAYOUT_PARAMS);
    vb.setTag(tabInfo);
    applyTabDisabled(vb, tabInfo);
    vb.setOnClickListener(this);
  }

  /**
   * Tabs whose feature the user has not enabled become GONE but stay children, so child indexes
   * still count them.
   */
  private void applyTabDisabled(View tab, TabInfo tabInfo) {
    int visibility = View.VISIBLE;
    if (!VVMApplication.getConfiguration().isUserEnabled(tabInfo.getFeature())) {
      visibility = View.GONE;
    }
    tab.setVisibility(visibility);
  }

  /**
   * The Handler binds to the thread that builds the bar, so onChange runs there.
   */
  final ContentObserver mObserver = new ContentObserver(new Handler()) {
      @Override
	public void onChange(boolean selfChange) {
        requestLayout();
      }
    };


  private void setup(Context context) {
    mContext = context;
  }

  // The counters follow the messages while the bar is on screen.
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // With notifyForDescendants set to true, changes to any URI under Messages.CONTENT_URI also
    // trigger a recount.
    mContext.getContentResolver().registerContentObserver(
      Messages.CONTENT_URI, true, mObserver);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Unregistering here balances the registration in onAttachedToWindow, so a detached bar stops
    // receiving changes.
    mContext.getContentResolver().unregisterContentObserver(mObserver);
    super.onDetachedFromWindow();
  }

  @Override
  public void onClick(View v) {

    int currentIndex = mCurrentTabIndex;
    int newIndex = indexOfChild(v);
    // The old tab is read by the stored index, which must still point at an existing child.
    TabInfo oldTab = (TabInfo) getChildAt(currentIndex).getTag();
    TabInfo newTab = (TabInfo) v.getTag();
    // With no listener set, every click switches tabs.
    boolean needChange =
      null == mOnTabChangedListener || mOnTabChangedListener.onTabChanged(oldTab, newTab);
    if (needChange) {
      selectTab(v);
      mCurrentTabIndex = newIndex;
    }
  }

  private void selectTab(View v) {
    unSelectTab();
    v.setSelected(true);
  }

  public void unSelectTab() {
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setSelected(false);
    }

  }

  @Override
protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    for (int i = 0; i < getChildCount(); i++) {
      // Every child must have been added through addTab; any other view type fails this cast.
      CounterOverlayButton btn = (CounterOverlayButton) getChildAt(i);
      TabInfo info = (TabInfo) btn.getTag();
      String selection = info.getCountFilter();
      if (null != selection) {
        // The query fetches only _id rows matching the tab's filter, and their number becomes the
        // badge. Tabs without a filter keep their current count.
        Cursor c = mContext.getContentResolver().query(Messages.CONTENT_URI,
          new String[] { "_id" }, selection, null, null);
        if (null != c) {
          btn.setCount(c.getCount());
          c.close();
        }
      }
      // Checking against the last child makes this run at most once per layout pass, and only when
      // permanent notification is configured.
      if (VVMApplication.getConfiguration().getIsPermanentNotification()
        && i == getChildCount() - 1) {
        messageNotification.newRemotelyModifiedMessages();
      }
    }
  }

}
