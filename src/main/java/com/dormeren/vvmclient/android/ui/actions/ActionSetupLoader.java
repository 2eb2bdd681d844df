/*
 * Parses an XML resource of action declarations into a list of Action instances and caches one
 * loader per resource id. The constructor walks every parser event and hands each start tag other
 * than the root to parseAction. parseAction maps the tag to a class in this package, instantiates
 * it and lets it read its attributes. Actions that fail to load, or that refuse to load, are
 * skipped.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ActionSetupLoader {

    private static final String TAG = Application.getApplicationTag()
            + ActionSetupLoader.class.getSimpleName();

    /**
     * Used to avoid reinstantiating and reparsing the same xml configuration
     * many times. Key: resource id. Value: expected instance.
     */
    private static HashMap<Integer, ActionSetupLoader> mInstanceMap = new HashMap<Integer, ActionSetupLoader>();

    /** Root tag of the document, not an action. */
    private static final String XML_DOC_START_TAG = "actions";

    private final ArrayList<Action> mActions = new ArrayList<Action>();

    private ActionSetupLoader(int originXmlResId) {
        Context context = VVMApplication.getContext();
        XmlResourceParser xrp = context.getResources().getXml(originXmlResId);
        Action action = null;
        try {
            // Every start tag below the root is tried as an action, including nested tags that no
            // action consumed; those fail the class lookup and are skipped. A parse or read error
            // ends the loop but keeps the actions gathered so far, and the parser is closed in
            // either case.
            while (XmlPullParser.END_DOCUMENT != xrp.getEventType()) {
                if (XmlPullParser.START_TAG == xrp.getEventType()
                        && !xrp.getName().equals(XML_DOC_START_TAG)) {
                    action = parseAction(xrp);
                    if (action != null) {
                        mActions.add(action);
                    }
                }
                xrp.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            xrp.close();
        }

    }

    /**
     * Synchronized so that concurrent first calls for one id build and store a single loader.
     * Later calls return the cached loader without reparsing.
     */
    public static synchronized ActionSetupLoader getInstance(int originXmlResId) {
        ActionSetupLoader result = mInstanceMap.get(originXmlResId);
        if (result == null) {
            result = new ActionSetupLoader(originXmlResId);
            mInstanceMap.put(originXmlResId, result);
        }
        return result;
    }

    public ArrayList<Action> getKnownActions() {
        // Returns the loader's own list, so any change a caller makes is seen by every later
        // caller for the same resource id.
        return mActions;
    }

    private Action parseAction(XmlResourceParser xrp)
            throws XmlPullParserException {
        Action action = null;
        String handledTag = xrp.getName();
        // Tag "Delete" gives "com.dormeren.vvmclient.android.ui.actions.Delete". This lookup is
        // case-sensitive, unlike matchXMLTag().
        String guessedClassName = buildClassName(handledTag);
        try {
            action = (Action) Class.forName(guessedClassName).newInstance();

            // Let the action load its data; it may refuse to be loaded
            if (action.loadDataFrom(xrp)) {
                return action;
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not load class handling tag [" + handledTag
                    + "] (guessed class = " + guessedClassName + ")");
        }

        return null;
    }

    private String buildClassName(String handledTag) {
        StringBuilder builder = new StringBuilder();
        // Uses this loader's own package, so action classes must live beside it.
        String packageName = this.getClass().getPackage().getName();

        builder.append(packageName);
        builder.append(".");
        builder.append(handledTag);

        return builder.toString();
    }

}
