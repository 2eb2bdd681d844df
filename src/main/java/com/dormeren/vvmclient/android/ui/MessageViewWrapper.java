/*
 * Holds an inflated view together with the messages it shows and the actions allowed on them. The
 * view's tag points back to its wrapper, so static menu helpers can start from a View. Subclasses
 * supply updateMessages and updateView. update runs them around computeActions, so messages are
 * loaded before actions, and actions before drawing. The context menu builds items whose ids are
 * indexes into mActions, and the click handler resolves them through the same list.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;

import java.util.ArrayList;

public abstract class MessageViewWrapper {

  protected ArrayList<Message> mMessages;
  /**
   * Stays null until the first computeActions, so the context menu methods need update to have
   * succeeded first.
   */
  protected ArrayList<MessageAction> mActions;
  final protected View mRoot;
  final protected Context mContext;
  final protected Configuration mConf;

  /**
   * Only a change to the enable-trash setting recomputes the actions. Other preference keys leave
   * mActions as it is.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener =
    new SharedPreferences.OnSharedPreferenceChangeListener() {

      @Override
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(mContext.getString(R.string.settings_key_enable_trash))) {
          computeActions();
        }
      }
    };

  protected MessageViewWrapper(Context context, int layoutResId) {
    mMessages = new ArrayList<Message>();
    mActions = null;
    mContext = context;
    mConf = VVMApplication.getConfiguration();
    mConf.registerPreferenceChangeListener(mSettingsListener);
    mRoot = LayoutInflater.from(context).inflate(layoutResId, null);
    // Tagging the root view with this wrapper is what lets getFromView, and so the static menu
    // methods, find it again.
    mRoot.setTag(this);
  }

  public final static MessageViewWrapper getFromView(View v) {
    return (MessageViewWrapper) v.getTag();
  }

  public final View getView() {
    return mRoot;
  }

  public final ArrayList<Message> getMessages() {
    return mMessages;
  }

  public final Message getMessage() {
    // Returns null on an empty list, so callers that use the result right away, such as
    // createContextMenu, rely on update having loaded a message.
    return mMessages.isEmpty() ? null : mMessages.get(0);
  }

  public final int getMessageCount() {
    return mMessages.size();
  }

  public final boolean hasMultipleMessages() {
    return 1 < mMessages.size();
  }

  public final ArrayList<MessageAction> getActions() {
    return mActions;
  }

  public static void createContextMenu(ContextMenu menu, View v, boolean isLongTap) {
    MessageViewWrapper wrapper = getFromView(v);
    int messageCount = wrapper.mMessages.size();
    Message message = wrapper.getMessage();
    ContactWrapper contact = message.getCachedContactInfo();
    // set header name and icon
    menu.setHeaderTitle(VVMApplication.getContext().getResources().getQuantityString(
      R.plurals.messagelist_ctxt_menu_header, messageCount, contact.getDisplayName(), messageCount));
    Bitmap picture = contact.getImage();
    if (null == picture) {
      menu.setHeaderIcon(R.drawable.no_contact_picture);
    } else {
      // resize icon for context menu
      final Resources r = wrapper.mContext.getResources();
      // The contact picture is scaled to a square of contact_picture_size, rounded to whole
      // pixels, and filtered while scaling.
      final int size = Math.round(r.getDimension(R.dimen.contact_picture_size));
      menu.setHeaderIcon(new BitmapDrawable(Bitmap.createScaledBitmap(picture, size, size, true)));
    }
    // set actions; item ids are the action indexes
    int actionIndex = 0, itemIndex = 1;
    for (MessageAction action : wrapper.mActions) {
      if (action.alreadyUsed() || action.shallBeDisabled()) {
        ++actionIndex;
        continue;
      }
      if (isLongTap && !action.responseLongTap()) {
        ++actionIndex;
        continue;
      }
      ++itemIndex;
      final MenuItem item = menu.add(Menu.NONE, actionIndex, itemIndex, action.getText());
      Intent intent = new Intent();
      intent.putExtra("actionId", action.getId());
      item.setIntent(intent);
      ++actionIndex;
    }
  }

  public static void handleContextMenuClick(MenuItem item, View v) {
    MessageViewWrapper messageWrapper = getFromView(v);
    ArrayList<MessageAction> allActions = messageWrapper.getActions();
    // The item id is read back as an index into the current action list. This matches only while
    // mActions is the list the menu was built from.
    allActions.get(item.getItemId()).apply();
  }

  public final void update(Cursor currentCursor) {
    // A null cursor leaves the messages, actions and view untouched.
    if (null == currentCursor)
      return;
    updateMessages(currentCursor);
    // If the subclass found no messages, actions and view keep their earlier state.
    if (mMessages.isEmpty())
      return;
    computeActions();
    updateView(currentCursor);
  }

  final void computeActions() {
    // The action list is rebuilt from scratch from all current messages, replacing the old list
    // rather than editing it.
    mActions = new MessageActionPolicyResolver(mContext, mMessages).getAllowedActions();
  }

  protected abstract void updateMessages(Cursor currentCursor);

  protected abstract void updateView(Cursor currentCursor);

  public static void handleSpecialContextMenu(ContextMenu menu, View v, boolean isLongTap) {
    // Action specific to ContactPanel
    // Extends here for other view as needed

    MessageViewWrapper wrapper = getFromView(v);

    if (wrapper instanceof ContactPanel) {
      ContactPanel panel = (ContactPanel) wrapper;

      boolean isPlay = panel.mMediaPanel.getMediaBar().isPlayed();
      if (!isPlay) {
        for (int i = 0; i < menu.size(); i++) {
          MenuItem item = menu.getItem(i);
          Intent menuIntent = item.getIntent();
        }
      }
    }
  }

}
