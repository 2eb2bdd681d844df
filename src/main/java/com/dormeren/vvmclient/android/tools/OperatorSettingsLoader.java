package com.dormeren.vvmclient.android.tools;

import android.content.res.XmlResourceParser;

import com.cyvitec.vvmclient.android.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loader for the advanced settings setup defined by the operator or the client.
 * This utility permits to get the order in which tabs should be displayed for
 * the advanced settings and define the tab which has to be set by default.
 */
public final class OperatorSettingsLoader {
    /**
     * The instance of this operator settings loader.
     */
    private static OperatorSettingsLoader mInstance = null;

    /**
     * Stores the default tab of the advanced settings.
     */
    private int mDefaultTab = 0;

    /**
     * Stores the list of the resource identifiers of the tabs in the order they are shown.
     */
    private final ArrayList<Integer> mTabOrder = new ArrayList<Integer>();

    private static final String XML_TAG_TABS = "tabs";
    private static final String XML_TAG_TAB = "tab";
    private static final String XML_ATTR_DEFAULT = "default";

    /**
     * Constructs a new loader for the advanced settings setup.
     */
    private OperatorSettingsLoader() {
        // An XML error stops parsing silently. The default tab and tab list keep whatever was read
        // before it.
        XmlResourceParser parser = VVMApplication.getContext().getResources().getXml(R.xml.operator_setup);

        try {
            // Iterates through the xml file until it reaches the end of the document.
            while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
                // Only parse start tags.
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    // The default attribute is read while the parser is still on the tabs start
                    // tag. Once parseTabs advances the parser, that attribute is no longer
                    // readable. A missing attribute gives 0.
                    String name = parser.getName();

                    // Checks if the currently recognized tag is the tabs tag.
                    if (XML_TAG_TABS.equals(name)) {
                        // Gets the default tab if it exists.
                        mDefaultTab = parser.getAttributeIntValue(null, XML_ATTR_DEFAULT, 0);

                        // Parses the tabs list.
                        parseTabs(parser);
                    }
                }

                // Switches to the next item of the document.
                parser.next();
            }
        } catch (XmlPullParserException e1) {
            // If an error occurs, we do not load the tabs.
        } catch (IOException e2) {
            // If an error occurs, we do not load the tabs.
        }
        parser.close();
    }

    /**
     * Gets the instance of this class.
     *
     * @return the instance of this class.
     */
    public static synchronized OperatorSettingsLoader getInstance() {
        // Lazily created and synchronized, so the XML is parsed only once per process.
        if (mInstance == null) {
            mInstance = new OperatorSettingsLoader();
        }

        return mInstance;
    }

    /**
     * Gets the tab resource identifier list order.
     *
     * @return the list of the tabs resource identifiers in the order that they have to be shown.
     */
    public ArrayList<Integer> getTabOrder() {
        // Returns the internal list itself, so every caller shares the same instance.
        return mTabOrder;
    }

    /**
     * Gets the tab that has to be set by default.
     *
     * @return the tab which has to be set by default by the setup (0 if no default tab is specified or defined).
     */
    public int getDefaultTab() {
        // Returns the last value read. Each tabs element overwrites it.
        return mDefaultTab;
    }

    /**
     * Parses the specified XML parser, searching for tab resource identifiers and stores them in the tab list order.
     *
     * @param parser
     *          the XML resource parser encapsulating the advanced settings XML file.
     *
     * @throws XmlPullParserException if an error occurs when reading the XML file.
     * @throws IOException if an I/O error occurs when reading the advanced settings XML file.
     */
    private void parseTabs(XmlResourceParser parser) throws XmlPullParserException, IOException {
        // Empties the previous list.
        mTabOrder.clear();

        // The parser starts on the opening tabs tag, so the loop first moves to the next event.
        int eventType = XmlPullParser.START_DOCUMENT;
        String name = "";

        do {
            // Gets the next tab in the XML document.
            parser.next();
            eventType = parser.getEventType();
            // getName is null for text events, and equals returns false for null, so only tab
            // start tags are added and only the tabs end tag stops the loop.
            name = parser.getName();

            // Checks if we retrieved a start tag that corresponds to a tab tag.
            if ((XmlPullParser.START_TAG == parser.getEventType()) && (XML_TAG_TAB.equals(name))) {
                // If it does, retrieve its identifier and store it in the tab list if it is valid.
                int resourceId = parser.getIdAttributeResourceValue(android.R.id.empty);

                // android.R.id.empty is the default for a tab without an id attribute, so such
                // tabs are skipped. Duplicate ids are kept in order.
                if (android.R.id.empty != resourceId) {
                    mTabOrder.add(resourceId);
                }
            }

            // We continue until the end of the document is reached or the end of the tabs is reached.
        } while ((XmlPullParser.END_DOCUMENT != eventType) && (!((XmlPullParser.END_TAG == eventType) && XML_TAG_TABS.equals(name))));
    }
}
