package com.dormeren.vvmclient.android.tools;

import android.content.res.XmlResourceParser;

import com.cyvitec.vvmclient.android.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loader for the greeting menu setup defined by the operator or the client.
 * This utility permits to get the order in which menu items should be displayed for
 * the greeting menu.
 */
public final class GreetingMenuLoader {
    /**
     * The instance of this greeting menu loader.
     */
    private static GreetingMenuLoader mInstance = null;

    /**
     * Filled once, in the constructor. getMenuOrder hands out this same list, so every caller
     * shares it.
     */
    private final ArrayList<Integer> mMenuOrder = new ArrayList<Integer>();

    private static final String XML_MENU_MENUS = "menus";
    private static final String XML_MENU_MENU = "menu";

    /**
     * Constructs a new loader for the greeting menu setup.
     */
    private GreetingMenuLoader() {
        // An XML error stops parsing silently. The list then keeps whatever was read before the
        // error, possibly nothing.
        XmlResourceParser parser = VVMApplication.getContext().getResources().getXml(R.xml.greeting_menu_setup);

        try {
            // Iterates through the xml file until it reaches the end of the document.
            while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
                // Only parse start tags.
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    String name = parser.getName();

                    // Checks if the currently recognized tag is the menus tag.
                    if (XML_MENU_MENUS.equals(name)) {
                        // parseMenus consumes events up to the closing menus tag, and the
                        // parser.next below moves past it. Each menus element clears the list, so
                        // the last one wins.
                        parseMenus(parser);
                    }
                }

                // Switches to the next item of the document.
                parser.next();
            }
        } catch (XmlPullParserException e1) {
            // If an error occurs, we do not load the menus.
        } catch (IOException e2) {
            // If an error occurs, we do not load the menus.
        }
        parser.close();
    }

    /**
     * Gets the instance of this class.
     *
     * @return the instance of this class.
     */
    public static synchronized GreetingMenuLoader getInstance() {
        // Lazily created and synchronized, so the XML is parsed only once per process.
        if (mInstance == null) {
            mInstance = new GreetingMenuLoader();
        }

        return mInstance;
    }

    /**
     * Gets the menu resource identifier list order.
     *
     * @return the list of the menus resource identifiers in the order that they have to be shown.
     */
    public ArrayList<Integer> getMenuOrder() {
        return mMenuOrder;
    }

    /**
     * Parses the specified XML parser, searching for menu resource identifiers and stores them in the menu list order.
     *
     * @param parser
     *          the XML resource parser encapsulating the greeting menu XML file.
     *
     * @throws XmlPullParserException if an error occurs when reading the XML file.
     * @throws IOException if an I/O error occurs when reading the greeting menu XML file.
     */
    private void parseMenus(XmlResourceParser parser) throws XmlPullParserException, IOException {
        // Empties the previous list.
        mMenuOrder.clear();

        // The parser is positioned on the opening menus tag, so reading starts with the next
        // event.
        int eventType = XmlPullParser.START_DOCUMENT;
        String name = "";

        do {
            // Gets the next menu in the XML document.
            parser.next();
            eventType = parser.getEventType();
            // getName is null for text events, and equals returns false for null, so those events
            // are skipped.
            name = parser.getName();

            // Checks if we retrieved a start tag that corresponds to a menu tag.
            if ((XmlPullParser.START_TAG == parser.getEventType()) && (XML_MENU_MENU.equals(name))) {
                // If it does, retrieve its identifier and store it in the menu list if it is valid.
                int resourceId = parser.getIdAttributeResourceValue(android.R.id.empty);

                // android.R.id.empty is the default returned when a menu has no id attribute, so
                // such menus are skipped. Duplicate ids are kept in order.
                if (android.R.id.empty != resourceId) {
                    mMenuOrder.add(resourceId);
                }
            }

            // We continue until the end of the document is reached or the end of the menus is reached.
        } while ((XmlPullParser.END_DOCUMENT != eventType) && (!((XmlPullParser.END_TAG == eventType) && XML_MENU_MENUS.equals(name))));
    }
}
