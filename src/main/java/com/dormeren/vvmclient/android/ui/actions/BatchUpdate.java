/*
 * Applies one set of column values to every stored message that matches a filter from its XML
 * declaration, after optional read-only and confirmation checks. loadDataFrom reads the filter,
 * the target tab, the dialog resources and the child update elements. apply then runs the update
 * through the content resolver and toasts the number of rows changed. The same filter drives
 * shallBeDisabled, and mustBePresent ties the action to one navigation tab.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.Navigation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles querying the {@link VVMProvider.Messages} and updating them in
 * batch.
 * 
 */
public class BatchUpdate extends Action {

    private static final String XML_ATTR_CONFIRM_TITLE = "confirmation_title";
    private static final String XML_ATTR_CONFIRM_ICON = "confirmation_icon";
    private static final String XML_ATTR_CONFIRM_BODY = "confirmation_body";
    private static final String XML_ATTR_CONFIRM_DENY = "confirmation_deny";
    private static final String XML_ATTR_CONFIRM_ALLOW = "confirmation_allow";
    private static final String XML_ATTR_FILTER = "filter";
    private static final String XML_ATTR_TAB = "tab";
    private static final String XML_TAG_UPDATE = "update";

    private String mFilter = null;
    private int mTabId;

    /**
     * Filled from the update child elements, each of which supplies one column and its value.
     */
    private final ContentValues mUpdateValues = new ContentValues();

    /**
     * Confirmation dialog resources; a body id of 0 means no confirmation is asked.
     */
    private int mConfirmTitleId = 0;
    private int mConfirmIconId = 0;
    private int mConfirmBodyId = 0;
    private int mConfirmDenyId = 0;
    private int mConfirmAllowId = 0;

    @Override
    protected boolean loadDataFrom(XmlResourceParser parser)
            throws XmlPullParserException {
        if (super.loadDataFrom(parser)) {
            mFilter = parser.getAttributeValue(null, XML_ATTR_FILTER);
            // Wraps the configured filter so that rows whose SYNC column holds the deleted sync
            // state are left out. For filter STATUS=1 the result reads (STATUS=1)AND (SYNC !=
            // "<deleted value>" OR SYNC IS NULL). The parentheses stop an OR inside the filter
            // from escaping the AND.
            mFilter = "(" + mFilter + ")AND (SYNC != \""
                    + Message.SyncState.DELETED.value()
                    + "\" OR SYNC IS NULL)";
            mTabId = parser.getAttributeResourceValue(null, XML_ATTR_TAB, 0);

            // Title and icon fall back to the action's own text and icon, and the buttons fall
            // back to the platform OK and Cancel labels.
            mConfirmTitleId = parser.getAttributeResourceValue(null,
                    XML_ATTR_CONFIRM_TITLE, mTextId);
            mConfirmIconId = parser.getAttributeResourceValue(null,
                    XML_ATTR_CONFIRM_ICON, mIconId);
            mConfirmBodyId = parser.getAttributeResourceValue(null,
                    XML_ATTR_CONFIRM_BODY, 0);
            mConfirmAllowId = parser.getAttributeResourceValue(null,
                    XML_ATTR_CONFIRM_ALLOW, android.R.string.ok);
            mConfirmDenyId = parser.getAttributeResourceValue(null,
                    XML_ATTR_CONFIRM_DENY, android.R.string.cancel);

            // Consumes the action's child events up to its own end tag, so the loader resumes
            // after this element. Each update child contributes only its first attribute: <update
            // col="v"/> puts col=v, and a repeated column keeps the last value.
            do {
                try {
                    // get next event
                    int next = parser.next();
                    if (XmlPullParser.END_TAG == next && matchXMLTag(parser.getName()))
                        break;

                    if (XmlPullParser.START_TAG == next
                            && XML_TAG_UPDATE.equals(parser
                                    .getName())) {
                        mUpdateValues.put(parser.getAttributeName(0),
                                parser.getAttributeValue(0));
                    }

                } catch (IOException ignored) {
                    // A read error refuses the action, so the loader drops it.
                    return false;
                }
            } while (true);
            return true;
        }
        return false;
    }

    /**
     * Returns true when a dialog was shown; the update and its toast then run only if the user
     * presses the allow button.
     */
    private boolean askConfirmationIfNeeded() {
        if (mConfirmBodyId == 0)
            return false;

        new AlertDialog.Builder(mContext).setIcon(mConfirmIconId)
                .setTitle(mConfirmTitleId).setMessage(mConfirmBodyId)
                .setPositiveButton(mConfirmAllowId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                toastResult(batchUpdate());
                            }
                        }).setNegativeButton(mConfirmDenyId, null).show();
        return true;
    }

    @Override
    public void apply(boolean silent) {
        // Silent mode skips the read-only check, the dialog and the toast, and updates straight
        // away. The non-silent path updates immediately only when no confirmation body is
        // configured.
        if (silent)
            batchUpdate();
        else if (checkNotReadOnly())
            if (!askConfirmationIfNeeded())
                toastResult(batchUpdate());
    }

    @Override
    public boolean shallBeDisabled() {
        // Counts matching rows using an id-only projection; zero rows, or a null cursor, disables
        // the action.
        Cursor cursor = mContext.getContentResolver().query(
                VVMProvider.Messages.CONTENT_URI, new String[] { BaseColumns._ID }, mFilter, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count == 0;
        }
        return true;
    }

    @Override
    public boolean mustBePresent() {
        // Shown only inside Navigation while its current tab id equals the tab attribute; any
        // other context hides it.
        if (mContext instanceof Navigation) {
            TabSetupLoader.TabInfo tab = ((Navigation) mContext).getCurrentTab();
            return tab != null && tab.getId() == mTabId;
        }
        return false;
    }

    private boolean checkNotReadOnly() {
        if (!VVMApplication.readOnlyMode())
            return true;

        new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.action_warn_read_only_title)
                .setMessage(R.string.action_warn_read_only_msg)
                .setNeutralButton(android.R.string.ok, null).show();
        return false;
    }

    int batchUpdate() {
        return mContext.getContentResolver().update(
                VVMProvider.Messages.CONTENT_URI, mUpdateValues, mFilter, null);
    }

    void toastResult(int value) {
        // Toasts only when at least one row changed and a toast resource is configured, passing
        // the count to the quantity string.
        if (value > 0 && mToastId != 0)
            ToastManager.getInstance().shortQuantityToast(mContext, mToastId,
                    value);
    }
}
