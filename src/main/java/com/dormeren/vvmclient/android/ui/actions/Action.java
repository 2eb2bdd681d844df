/*
 * Base type for user-interface actions that are declared in an XML resource and then applied to
 * messages or message lists. A loader creates a subclass from the tag name and calls loadDataFrom,
 * which reads the shared attributes; subclasses override it, call super first, then read their own
 * attributes. setContext must be called before getIcon, getText or apply run, because all of them
 * read mContext. copy makes a reflective duplicate that carries over only the fields declared
 * here.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Action {

    private static final String XML_ATTR_GROUP = "group";
    private static final String XML_ATTR_ICON = "icon";
    private static final String XML_ATTR_ID = "id";
    private static final String XML_ATTR_TEXT = "text";
    private static final String XML_ATTR_TOAST = "toast";
    private static final String XML_ATTR_DEPEND = "depend";
    private static final String XML_ATTR_STATUS = "status";
    private static final String XML_ATTR_LONGTAP = "responseLongTap";

    private static final String TAG = Application.getApplicationTag()
            + Action.class.getSimpleName();

    /**
     * Group and id are resource ids read from the group and id attributes; 0 means the attribute
     * was absent.
     */
    int mGroup = 0;
    int mId = 0;
    protected int mIconId = 0;
    protected int mTextId = 0;
    protected int mToastId = 0;
    protected boolean mStatus = false;
    /**
     * These defaults match the XML defaults (status false, long-tap response true), so an element
     * without these attributes keeps them.
     */
    protected boolean mResponseLongTap = true;

    protected Context mContext = null;
    protected String mFeature = null;

    /**
     * Set and read only through the two alreadyUsed methods; copy carries it over.
     */
    private boolean mAlreadyUsed = false;
    protected final Configuration mConfiguration = VVMApplication.getConfiguration();

    protected Action() {
    }

    /**
     * Creates the duplicate through the subclass's no-argument constructor, so every subclass must
     * keep one that is accessible. Only fields declared in Action are copied: fields a subclass
     * adds keep their initial values, and mConfiguration is fetched again by its field
     * initialiser. Returns null if reflective creation throws.
     */
    protected Action copy() {
        try {
            Action copy = getClass().newInstance();
            copy.mContext = mContext;
            copy.mFeature = mFeature;
            copy.mGroup = mGroup;
            copy.mIconId = mIconId;
            copy.mId = mId;
            copy.mTextId = mTextId;
            copy.mToastId = mToastId;
            copy.mAlreadyUsed = mAlreadyUsed;
            copy.mResponseLongTap = mResponseLongTap;
            copy.mStatus = mStatus;
            return copy;
        } catch (IllegalAccessException ignored) {
        } catch (InstantiationException ignored) {
        }

        return null;
    }

    /**
     * This method is to be overridden as needed. When building an action from
     * an xml description, the parser must be positioned on the action's start
     * tag.
     */
    protected boolean loadDataFrom(XmlResourceParser parser)
            throws XmlPullParserException {
        // Refuses to load unless the parser is on a start tag whose name matches this class's
        // simple name; the caller then discards the action.
        if (XmlPullParser.START_TAG != parser.getEventType()) {
            Log.e(TAG, "Not on a START_TAG while loading new action ("
                    + parser.getName() + " on line " + parser.getLineNumber()
                    + ")\n");
            return false;
        } else if (!matchXMLTag(parser.getName())) {
            Log.e(TAG,
                    "Current tag mismatch while loading new action ("
                            + parser.getName() + " on line "
                            + parser.getLineNumber() + ")\n");
            return false;
        }

        mFeature = parser.getAttributeValue(null, XML_ATTR_DEPEND);
        // An action with a depend attribute is dropped when the operator has that feature turned
        // off; mFeature still keeps the value that was read.
        if (mFeature != null && !mConfiguration.isOperatorEnabled(mFeature)) {
            return false;
        }

        // Resource attributes default to 0 when absent, which getIcon treats as no icon.
        mId = parser.getAttributeResourceValue(null, XML_ATTR_ID, 0);
        mGroup = parser.getAttributeResourceValue(null, XML_ATTR_GROUP, 0);
        mIconId = parser.getAttributeResourceValue(null, XML_ATTR_ICON, 0);
        mTextId = parser.getAttributeResourceValue(null, XML_ATTR_TEXT, 0);
        mToastId = parser.getAttributeResourceValue(null, XML_ATTR_TOAST, 0);
        mResponseLongTap = parser.getAttributeBooleanValue(null, XML_ATTR_LONGTAP, true);
        mStatus = parser.getAttributeBooleanValue(null, XML_ATTR_STATUS, false);

        return true;
    }

    /**
     * This method is to be overridden as needed.
     */
    public boolean shallBeDisabled() {
        // By default the action stays enabled; BatchUpdate overrides this to disable itself when
        // no message matches its filter.
        return false;
    }

    /**
     * Applies the action in non-silent mode.
     */
    public void apply() {
        // Non-silent mode is the one in which subclasses may show dialogs or toasts, as
        // BatchUpdate does.
        apply(false);
    }

    /**
     * This method must be overridden.
     */
    public abstract void apply(boolean silent);

    @Override
    public String toString() {
        return "- handler class = " + getClass().getName() + "\n"
                + "- internal #    = " + super.toString() + "\n"
                + "- depends       = " + mFeature + "\n"
                + "- id            = " + mId + "\n"
                + "- group         = " + mGroup + "\n"
                + "- icon id       = " + mIconId + "\n"
                + "- text id       = " + mTextId + "\n"
                + "- toast id      = " + mToastId + "\n"
                + "- status id     = " + mStatus + "\n"
                + "- response long tap =" + mResponseLongTap + "\n";
    }

    public Drawable getIcon() {
        // Requests a garbage collection before decoding. Returns null when no icon was configured
        // or when decoding runs out of memory.
        System.gc();
        if (mIconId == 0)
            return null;
        try {
            return mContext.getResources().getDrawable(mIconId);
        } catch (OutOfMemoryError ignored) {
            Log.e(TAG, "Shouldn't get here.oom");
        }
        return null;
    }

    public String getText() {
        return mContext.getString(mTextId);
    }

    boolean matchXMLTag(String xmlTag) {
        // The match ignores case, so class Delete matches the tags delete, Delete and DELETE.
        return getClass().getSimpleName().equalsIgnoreCase(xmlTag);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    int getGroup() {
        return mGroup;
    }

    public int getId() {
        return mId;
    }

    String getFeature() {
        return mFeature;
    }

    public void alreadyUsed(boolean value) {
        mAlreadyUsed = value;
    }

    public boolean alreadyUsed() {
        return mAlreadyUsed;
    }

    /**
     * Must be overridden. Tells whether the action is to be shown.
     */
    public abstract boolean mustBePresent();

    public boolean responseLongTap() {
        return mResponseLongTap;
    }

    /**
     * Returns the primitive status autoboxed to Boolean, so the result is never null.
     */
    public Boolean getStatus() {
        return mStatus;
    }
}
