/*
 * Reads dialog descriptions from a bundled XML resource into a map keyed by dialog id, then hands
 * them out through one getter per known dialog. getInstance creates the single instance and parses
 * the file once; initDialog walks the pull-parser events, parseDialogTag builds a DialogInfo on
 * each opening dialog tag, and the matching closing tag stores it. A dialog marked disabled is
 * stored with only its id, while an enabled one is stored only if it names title, message and icon
 * resources. Getters return null for ids the file does not define or whose tag was rejected.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.cyvitec.vvmclient.android.R;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParserException;

public class DialogSetupLoader {

    /**
     * All fields are set in a constructor and only read afterwards; 0 stands for an unset resource
     * id.
     */
    public final class DialogInfo {

        private int mId = 0;

        private boolean mEnable = false;

        private int mTitleId = 0;
        private int mMsgId = 0;
        private int mIconId = 0;

        private boolean mCancelAction = false;

        private boolean mPositiveAction = false;
        private int mPositiveButtonStr = 0;

        private boolean mNegativeAction = false;
        private int mNegativeButtonStr = 0;

        private boolean mNeutralAction = false;
        private int mNeutralButtonStr = 0;

        /**
         * Disabled entry: only the id is kept, isEnabled returns false and every resource id stays
         * 0.
         */
        DialogInfo(int dialogId) {
            mId = dialogId;
        }

        /**
         * Enabled entry; a button string id is 0 when its action flag is false.
         */
        DialogInfo(int dialogId, int title, int msg, int icon, boolean cancelAction, boolean positiveAction, int postive_button_str, boolean negativeAction, int negative_button_str, boolean neutralAction, int neutral_button_str) {
            mEnable = true;

            mId = dialogId;

            mTitleId = title;
            mMsgId = msg;
            mIconId = icon;

            mCancelAction = cancelAction;

            mPositiveAction = positiveAction;
            mPositiveButtonStr = postive_button_str;

            mNegativeAction = negativeAction;
            mNegativeButtonStr = negative_button_str;

            mNeutralAction = neutralAction;
            mNeutralButtonStr = neutral_button_str;
        }

        public int getId() {
            return mId;
        }

        public boolean isEnabled() {
            return mEnable;
        }

        public int getTitleId() {
            return mTitleId;
        }

        public int getMsgId() {
            return mMsgId;
        }

        public int getIconId() {
            return mIconId;
        }

        public boolean hasCancelAction() {
            return mCancelAction;
        }

        public boolean hasPositiveAction() {
            return mPositiveAction;
        }

        public int getPositiveButtonStr() {
            return mPositiveButtonStr;
        }

        public boolean hasNegativeAction() {
            return mNegativeAction;
        }

        public int getNegativeButtonStr() {
            return mNegativeButtonStr;
        }

        public boolean hasNeutralAction() {
            return mNeutralAction;
        }

        public int getNeutralButtonStr() {
            return mNeutralButtonStr;
        }
    }

    public static final int VVM_OK = 0;

    public static final int VVM_ERROR = -1;

    public static final int ERR_MEDIABOX_FULL = -2;

    public static final int ERR_SAVE_GREETING_DB = -3;

    /**
     * Captured once when the class is loaded.
     */
    protected static Context mContext = VVMApplication.getContext();

    private static DialogSetupLoader mInstance = null;

    private static final String XML_TAG_DIALOG = "dialog";

    private static final String XML_ATTR_ENABLE = "enable";

    private static final String XML_ATTR_TITLE = "title";
    private static final String XML_ATTR_MSG = "msg";
    private static final String XML_ATTR_ICON = "icon";

    private static final String XML_ATTR_CANCEL_ACTION = "cancel_action";

    private static final String XML_ATTR_POSITIVE_ACTION = "positive_action";
    private static final String XML_ATTR_POSITIVE_BUTTON_STR = "positive_button_str";

    private static final String XML_ATTR_NEGATIVE_ACTION = "negative_action";
    private static final String XML_ATTR_NEGATIVE_BUTTON_STR = "negative_button_str";

    private static final String XML_ATTR_NEUTRAL_ACTION = "neutral_action";
    private static final String XML_ATTR_NEUTRAL_BUTTON_STR = "neutral_button_str";

    /**
     * Every dialog is read from this single resource.
     */
    private static final int XML_DIALOG_FILE_DEFAULT = R.xml.dialog_setup;

    /**
     * These ids are the keys the getters look up; each must match the id attribute of a dialog tag
     * in the XML for its getter to return non-null.
     */
    private static final int XML_DIALOG_BLOCKED = R.id.default_diag_Blocked;

    private static final int XML_DIALOG_PROVISIONED = R.id.default_diag_Provisioned;

    private static final int XML_DIALOG_STORAGEFULL = R.id.default_diag_StorageFull;

	private static final int XML_DIALOG_STORAGEALMOSTFULL = R.id.default_diag_StorageAlmostFull;

    private static final int XML_DIALOG_STORAGE_ABSENT = R.id.default_diag_StorageAbsent;
    private static final int XML_DIALOG_UNKNOWNNOMSG = R.id.default_diag_UnknownNoMsg;
    private static final int XML_DIALOG_UNKNOWNHASMSG = R.id.default_diag_UnknownHasMsg;
    private static final int XML_DIALOG_SIMCHANGED = R.id.default_diag_SIMChanged;
    private static final int XML_DIALOG_NOSIM = R.id.default_diag_NoSIM;
    private static final int XML_DIALOG_NETWORKROAMING = R.id.default_diag_NetworkRoaming;
    private static final int XML_DIALOG_NETWORKROAMING_CUSTOMER = R.id.default_diag_NetworkRoaming_Customer;
    private static final int XML_DIALOG_NONETWORK = R.id.default_diag_NoNetwork;
    private static final int XML_DIALOG_SERVERUNREACHABLE = R.id.default_diag_ServerUnreachable;

    /**
     * Insertion-ordered; a repeated id replaces the earlier value but keeps its original position.
     */
    private final LinkedHashMap<Integer, DialogInfo> mDialogInfos = new LinkedHashMap<Integer, DialogInfo>();

    /**
     * Dialog being built between an opening and a closing dialog tag; null outside one or when the
     * opening tag was rejected.
     */
    private DialogInfo mCurrentDialogInfo = null;

    /**
     * Lazy single instance; synchronized so concurrent first calls create and parse only once.
     */
    public static synchronized DialogSetupLoader getInstance() {

        if (mInstance == null) {
            mInstance = new DialogSetupLoader();
            mInstance.init();
        }
        return mInstance;
    }

    /**
     * Calling this again on an existing instance re-reads the file into the same map, overwriting
     * entries with matching ids.
     */
    public void init() {
        initDialog();
    }

    /**
     * Returns VVM_OK when the whole document was walked and VVM_ERROR if the parser threw; dialogs
     * stored before the failure stay in the map.
     */
    public int initDialog() {
        int status = VVM_ERROR;
        XmlResourceParser xml;
        xml = VVMApplication.getContext().getResources().getXml(XML_DIALOG_FILE_DEFAULT);
        try {
            // The current event is inspected first and next() advances at the bottom of the loop,
            // so the document-start event is seen before any tag.
            while (XmlResourceParser.END_DOCUMENT != xml.getEventType()) {

                switch (xml.getEventType()) {

                case XmlResourceParser.START_TAG:

                    if (xml.getName().equals(XML_TAG_DIALOG)) {
                        // A rejected tag leaves no dialog in progress, so its closing tag stores
                        // nothing.
                        if (!parseDialogTag(xml)) {
                            mCurrentDialogInfo = null;

                        }
                    }
                    break;

                case XmlResourceParser.END_TAG:

                    // The null check skips closing tags whose opening tag was rejected.
                    if ((xml.getName().equals(XML_TAG_DIALOG)) && (null != mCurrentDialogInfo)) {

                        mDialogInfos.put(mCurrentDialogInfo.getId(), mCurrentDialogInfo);
                        mCurrentDialogInfo = null;
                    }
                    break;
                }
                xml.next();
            }

            status = VVM_OK;
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        // Reached on success and after a caught parse error alike, since both exceptions are
        // swallowed above.
        xml.close();
        return status;
    }

    /**
     * Returns true only when it created mCurrentDialogInfo; false if a dialog is already in
     * progress, the id attribute is missing, or an enabled dialog lacks a title, msg or icon
     * resource.
     */
    private boolean parseDialogTag(XmlResourceParser if_parser) {
        boolean ok = false;
        // android.R.id.empty serves as the 'attribute absent' value for every resource lookup
        // below.
        int paramId = android.R.id.empty;
        if (null == mCurrentDialogInfo) {
            paramId = if_parser.getIdAttributeResourceValue(android.R.id.empty);
            if (android.R.id.empty != paramId) {
                int nDialogId = paramId;

                // a disabled dialog is registered without its details
                boolean bEnbaleValue = if_parser.getAttributeBooleanValue(null, XML_ATTR_ENABLE, false);

                // The enable attribute defaults to false, so a tag without it is treated as
                // disabled.
                if (bEnbaleValue == false) {

                    mCurrentDialogInfo = new DialogInfo(nDialogId);
                    ok = true;
                } else {
                    // Title, message and icon are checked in that order; the first one missing
                    // ends the method with false and nothing is stored.
                    paramId = if_parser.getAttributeResourceValue(null, XML_ATTR_TITLE, android.R.id.empty);
                    if (android.R.id.empty != paramId) {
                        int nTitle = paramId;
                        paramId = if_parser.getAttributeResourceValue(null, XML_ATTR_MSG, android.R.id.empty);
                        if (android.R.id.empty != paramId) {
                            int nMsg = paramId;

                            paramId = if_parser.getAttributeResourceValue(null, XML_ATTR_ICON, android.R.id.empty);
                            if (android.R.id.empty != paramId) {
                                int nIcon = paramId;

                                boolean bCancelAction = if_parser.getAttributeBooleanValue(null, XML_ATTR_CANCEL_ACTION, false);

                                // Each button text is read only when its action flag is true; if
                                // the flag is set but the text attribute is missing, the stored id
                                // is android.R.id.empty rather than 0.
                                int nPositiveButtonStr = 0;

                                boolean bPositiveAction = if_parser.getAttributeBooleanValue(null, XML_ATTR_POSITIVE_ACTION, false);
                                if (bPositiveAction) {
                                    nPositiveButtonStr = if_parser.getAttributeResourceValue(null, XML_ATTR_POSITIVE_BUTTON_STR, android.R.id.empty);
                                }

                                int nNegativeButtonStr = 0;

                                boolean bNegativeAction = if_parser.getAttributeBooleanValue(null, XML_ATTR_NEGATIVE_ACTION, false);
                                if (bNegativeAction) {
                                    nNegativeButtonStr = if_parser.getAttributeResourceValue(null, XML_ATTR_NEGATIVE_BUTTON_STR, android.R.id.empty);
                                }

                                int nNeutralButtonStr = 0;

                                boolean bNeutralAction = if_parser.getAttributeBooleanValue(null, XML_ATTR_NEUTRAL_ACTION, false);
                                if (bNeutralAction) {
                                    nNeutralButtonStr = if_parser.getAttributeResourceValue(null, XML_ATTR_NEUTRAL_BUTTON_STR, android.R.id.empty);
                                }

                                mCurrentDialogInfo = new DialogInfo(nDialogId, nTitle, nMsg, nIcon, bCancelAction, bPositiveAction, nPositiveButtonStr, bNegativeAction, nNegativeButtonStr, bNeutralAction, nNeutralButtonStr);
                                ok = true;
                            }
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Like each getter below, returns null when no entry was stored for this id; a non-null result
     * may still be a disabled entry, so isEnabled needs checking.
     */
    public DialogInfo getBlockedDialog() {
        return mDialogInfos.get(XML_DIALOG_BLOCKED);
    }

    public DialogInfo getProvisionedDialog() {
        return mDialogInfos.get(XML_DIALOG_PROVISIONED);
    }

    public DialogInfo getUnknownNoMsgDialog() {
        return mDialogInfos.get(XML_DIALOG_UNKNOWNNOMSG);
    }

    public DialogInfo getUnknownHasMsgDialog() {
        return mDialogInfos.get(XML_DIALOG_UNKNOWNHASMSG);
    }

    public DialogInfo getSIMChangedDialog() {
        return mDialogInfos.get(XML_DIALOG_SIMCHANGED);
    }

    public DialogInfo getNoSIMDialog() {
        return mDialogInfos.get(XML_DIALOG_NOSIM);
    }

    public DialogInfo getServerUnreachableDialog() {
        return mDialogInfos.get(XML_DIALOG_SERVERUNREACHABLE);
    }

    public DialogInfo getStorageAbsentDialog() {
        return mDialogInfos.get(XML_DIALOG_STORAGE_ABSENT);
    }

    public DialogInfo getStorageFullDialog() {
        return mDialogInfos.get(XML_DIALOG_STORAGEFULL);
    }

	public DialogInfo getStorageAlmostFullDialog() {
	    return mDialogInfos.get(XML_DIALOG_STORAGEALMOSTFULL);
	}

    public DialogInfo getNetworkRoamingDialog() {
        return mDialogInfos.get(XML_DIALOG_NETWORKROAMING);
    }

    public DialogInfo getNetworkRoamingCustomerDialog() {
        return mDialogInfos.get(XML_DIALOG_NETWORKROAMING_CUSTOMER);
    }

    public DialogInfo getNoNetworkDialog() {
        return mDialogInfos.get(XML_DIALOG_NONETWORK);
    }
}
