/*
 * Builds a single, lazily created set of tab definitions by reading the tabs_setup XML resource,
 * keyed by tab resource ID in the order supplied by OperatorSettingsLoader. The constructor first
 * puts a null entry for every ordered ID, then walks the parser: a start "tab" tag goes to
 * parseTabTag, which builds mCurrentTabInfo, and the matching end tag stores it in the map. Tabs
 * that appear in the order but are missing or rejected in the XML keep a null value. Each TabInfo
 * composes its SQL-like filters and builds the Intent that opens its activity.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tabs definition mechanism.
 * <p>
 * Tabs are defined in a xml file (resources/xml/tabs_setup.xml).
 */
public class TabSetupLoader {

    /**
     * Read once when the class is initialised, so VVMApplication must already hold its context and
     * configuration by then.
     */
    protected static final Context mContext = VVMApplication.getContext();
    protected static final Configuration mConf = VVMApplication.getConfiguration();

    /**
     * Created on the first call to getInstance and reused afterwards.
     */
    private static TabSetupLoader mInstance = null;

    // Tab xml definition
    private static final String XML_TAG_TAB = "tab";
    /**
     * Attribute names read by parseTabTag on each "tab" element.
     */
    private static final String XML_ATTR_TEXT = "text";
    private static final String XML_ATTR_ICON = "icon";
    private static final String XML_ATTR_FILTER = "filter";
    private static final String XML_ATTR_COUNT_FILTER = "count_filter";
    private static final String XML_ATTR_GROUP_ON = "group_on";
    private static final String XML_ATTR_GROUP_OFF = "group_off";
    private static final String XML_ATTR_ACTIVITY = "activity";
    private static final String XML_ATTR_EXTERNAL = "external";
    private static final String XML_ATTR_DEPENDENCY = "dependency";

    // Tab information
    public final class TabInfo {

        private final int mId;
        private final int mNameId;
        private final int mIconId;
        private final String mFilter;
        private final String mCountFilter;
        private final Class<?> mActivityClass;
        private final String mFeature;
        private final boolean mExternal;
        private final String mGroupOn;
        private final String mGroupOff;

        /**
         * Building a TabInfo is not free of side effects: it always registers the feature with the
         * configuration, even if the tab is later discarded because its end tag never arrives.
         */
        TabInfo(int id, int nameId, int iconId, String filter, String countFilter, Class<?> activityClass,
                String feature, boolean external, String groupOn, String groupOff) {
            mId = id;
            mNameId = nameId;
            mIconId = iconId;
            // Every tab but the trash hides messages deleted locally
            if (mId != R.id.tab_trash) {
                // For example, filter "X" becomes "(X)AND (SYNC != \"<deleted>\" OR SYNC IS
                // NULL)", while a null filter leaves only the SYNC clause. The trash tab keeps its
                // filter as given, which may be null.
                mFilter = (null == filter ? "" : "(" + filter + ")AND ") + "(SYNC != \""
                        + Message.SyncState.DELETED.value() + "\" OR SYNC IS NULL)";
            } else {
                mFilter = filter;
            }
            mCountFilter = countFilter;
            mActivityClass = activityClass;
            mFeature = feature;
            mExternal = external;
            mGroupOn = groupOn;
            mGroupOff = groupOff;
            // The feature comes from the "dependency" attribute and is null when that attribute is
            // absent.
            mConf.setOperatorEnabled(feature);
        }

        public int getId() {
            return mId;
        }

        public int getNameId() {
            return mNameId;
        }

        public int getIconId() {
            return mIconId;
        }

        public String getFilter() {
            return mFilter;
        }

        public String getCountFilter() {
            // A null count filter means no count query. Otherwise both filters are combined, for
            // example "(F) AND (C)". mFilter can only be null for the trash tab, which then uses
            // the count filter alone.
            if (mCountFilter == null) {
                return null;
            } else if (mFilter == null) {
                return mCountFilter;
            } else {
                return "(" + mFilter + ") AND (" + mCountFilter + ")";
            }
        }

        public boolean isEnabled() {
            // Looked up on every call, so changes to the user setting apply without rebuilding the
            // tab.
            return mConf.isUserEnabled(mFeature);
        }

        public boolean isExternal() {
            return mExternal;
        }

        public String getFeature() {
            return mFeature;
        }

        public Intent getIntent() {
            Intent intent = new Intent();
            intent.setClass(mContext, mActivityClass);
            // The activity receives the composed filter, not the raw XML one.
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.specialization", mFilter);
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.title", mNameId);
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.group.on", mGroupOn);
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.group.off", mGroupOff);
            return intent;
        }

    }

    // Tabs Id -> TabInfo map
    private final LinkedHashMap<Integer, TabInfo> mTabInfos = new LinkedHashMap<Integer, TabInfo>();

    /**
     * Holds the tab between its start and end tags; null means no tab is open.
     */
    private TabInfo mCurrentTabInfo = null;

    /**
     * Field initialisers run before the constructor body, so mTabOrder and mDefaultTab are ready
     * when the map is seeded.
     */
    private final ArrayList<Integer> mTabOrder = OperatorSettingsLoader.getInstance().getTabOrder();

    private final int mDefaultTab = OperatorSettingsLoader.getInstance().getDefaultTab();

    private TabSetupLoader() {
        Integer tabId;
        // Seeding with null fixes the map's iteration order. Later puts on an existing key replace
        // the value without moving it, so the XML order does not matter.
        Iterator<Integer> it = mTabOrder.iterator();
        while (it.hasNext()) {
            tabId = it.next();
            mTabInfos.put(tabId, null);
        }

        XmlResourceParser xpp = VVMApplication.getContext().getResources().getXml(R.xml.tabs_setup);

        try {
            while (XmlPullParser.END_DOCUMENT != xpp.getEventType()) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals(XML_TAG_TAB)) {
                            // A rejected tag also clears any tab left open, so an unclosed tab
                            // followed by another start tag loses both.
                            if (!parseTabTag(xpp)) {
                                mCurrentTabInfo = null;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The end tag of a rejected tab finds mCurrentTabInfo null and stores
                        // nothing.
                        if (xpp.getName().equals(XML_TAG_TAB) && mCurrentTabInfo != null) {
                            mTabInfos.put(mCurrentTabInfo.getId(), mCurrentTabInfo);
                            mCurrentTabInfo = null;
                        }
                    default:
                        break;
                }
                // The event type is read again at the top of the loop after each advance.
                xpp.next();
            }
        } catch (XmlPullParserException e) {
            // Parsing stops, tabs read so far are kept
        } catch (IOException e) {
            // Parsing stops, tabs read so far are kept
        }
        // Reached after normal completion and after either caught exception.
        xpp.close();
    }

    /**
     * Synchronised so concurrent first calls build only one instance.
     */
    public static synchronized TabSetupLoader getInstance() {
        if (mInstance == null) {
            mInstance = new TabSetupLoader();
        }
        return mInstance;
    }

    /**
     * Returns the live map, which may contain null values for tabs that were not loaded.
     */
    public LinkedHashMap<Integer, TabInfo> getTabInfos() {
        return mTabInfos;
    }

    public int getDefaultTab() {
        return mDefaultTab;
    }

    // Tab parsing
    private boolean parseTabTag(XmlResourceParser xpp) {
        boolean parseOk = true;

        // A new tab started before the previous one was closed.
        if (mCurrentTabInfo != null) {
            // Tag not closed !
            parseOk = false;
        } else {
            // android.R.id.empty serves as the "absent" marker for every resource attribute here.
            // IDs outside the operator tab order are rejected, so the XML cannot add tabs of its
            // own.
            int id = xpp.getIdAttributeResourceValue(android.R.id.empty);
            if (android.R.id.empty == id || !mTabOrder.contains(id)) {
                // id not specified or wrong !
                parseOk = false;
            } else {

                String dependency = xpp.getAttributeValue(null, XML_ATTR_DEPENDENCY);

                int nameId = xpp.getAttributeResourceValue(null, XML_ATTR_TEXT, android.R.id.empty);
                if (android.R.id.empty == nameId) {
                    // name not specified !
                    parseOk = false;
                } else {

                    int iconId = xpp.getAttributeResourceValue(null, XML_ATTR_ICON, android.R.id.empty);
                    if (android.R.id.empty == iconId) {
                        // icon not specified !
                        parseOk = false;
                    } else {

                        String specialization = xpp.getAttributeValue(null, XML_ATTR_FILTER);
                        String countSpecialization = xpp.getAttributeValue(null, XML_ATTR_COUNT_FILTER);

                        String groupOn = xpp.getAttributeValue(null, XML_ATTR_GROUP_ON);
                        String groupOff = xpp.getAttributeValue(null, XML_ATTR_GROUP_OFF);

                        Class<?> activityClass = null;
                        String activityClassName = xpp.getAttributeValue(null, XML_ATTR_ACTIVITY);
                        // The activity name is resolved by reflection; an empty name or an
                        // unloadable class rejects the tab.
                        if (null == activityClassName || 0 == activityClassName.length()) {
                            // activity not specified !
                            parseOk = false;
                        } else {
                            try {
                                activityClass = Class.forName(activityClassName);
                            } catch (ClassNotFoundException cnfe) {
                                parseOk = false;
                            }
                            if (parseOk) {
                                // Defaults to false when the attribute is absent.
                                boolean external = xpp.getAttributeBooleanValue(null, XML_ATTR_EXTERNAL, false);
                                mCurrentTabInfo = new TabInfo(id, nameId, iconId, specialization, countSpecialization,
                                        activityClass, dependency, external, groupOn, groupOff);
                            }
                        }
                    }
                }
            }
        }

        // True only when a new TabInfo has been stored in mCurrentTabInfo.
        return parseOk;
    }
}
