/*
 * Key-value service settings are read from two layers: fixed defaults parsed once from the bundled
 * service_setup XML resource into a map, and overrides kept in the private "VVMClient-service"
 * shared preferences. Getters look in the preferences first and fall back to the XML map. Setters
 * write only to the preferences, so a value once set hides the XML default from then on. The
 * constructor does all loading, so an instance is ready to use as soon as it is built.
 */
package com.dormeren.vvmclient.android.service.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;

import com.cyvitec.vvmclient.android.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceConfiguration {
    private static final String XML_ATTR_NAME = "name";
    private static final String XML_ATTR_VALUE = "value";
    private static final String XML_TAG_PARAMETER = "parameter";

    /**
     * Defaults from the XML resource, filled once during construction and not changed afterwards.
     */
    private final HashMap<String, String> mStaticConf = new HashMap<String, String>();
    private SharedPreferences mDynaConf;
    private final Context mContext;
    private int sdk_version;

    public ServiceConfiguration(Context appContext) {
        mContext = appContext;
        loadServiceConfiguration();
        findSdkVersion();
    }

    private void findSdkVersion() {
        try {
            sdk_version = Build.VERSION.SDK_INT;
        } catch (NumberFormatException nfe) {
            sdk_version = 0;
        }
    }

    private void loadServiceConfiguration() {
        mDynaConf = mContext.getSharedPreferences("VVMClient-service", Context.MODE_PRIVATE);
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.service_setup);
        try {
            // Walks the pull parser event by event; each parameter start tag adds its name and
            // value attributes, and a repeated name keeps the last value.
            while (XmlResourceParser.END_DOCUMENT != parser.getEventType()) {
                if (XmlResourceParser.START_TAG == parser.getEventType()) {
                    if (parser.getName().equals(XML_TAG_PARAMETER)) {
                        String key = parser.getAttributeValue(null, XML_ATTR_NAME);
                        if (key == null || key.length() == 0) {
                            // A parameter without a name ends the whole parse, so tags after it
                            // are not loaded, while earlier ones stay.
                            break;
                        }
                        mStaticConf.put(key, parser.getAttributeValue(null, XML_ATTR_VALUE));
                    }
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            // No configuration found, empty configuration
        } catch(IOException e) {
            // No configuration found, empty configuration
        } finally {
            parser.close();
        }
    }

    public int getSdkVersion() { return sdk_version; }

    /**
     * A stored preference wins over the XML default; a name found in neither gives an empty
     * string.
     */
    public String getParameter(String name) {
        if (mDynaConf.contains(name)) {
            return mDynaConf.getString(name, "");
        } else if (mStaticConf.containsKey(name)) {
            return mStaticConf.get(name);
        }
        return "";
    }

    public int getIntParameter(String name) {
        int retval = 0;
        if (mDynaConf.contains(name)) {
            retval = mDynaConf.getInt(name, 0);
        } else if (mStaticConf.containsKey(name)) {
            // XML values are text, so they are parsed here; a non-numeric default throws
            // NumberFormatException, and an unknown name gives 0.
            retval = Integer.parseInt(mStaticConf.get(name));
        }
        return retval;
    }

    public long getLongParameter(String name) {
        long retval = 0L;
        if (mDynaConf.contains(name)) {
            retval = mDynaConf.getLong(name, 0L);
        } else if (mStaticConf.containsKey(name)) {
            retval = Long.parseLong(mStaticConf.get(name));
        }
        return retval;
    }

    /**
     * Only the preferences are consulted and any XML default is ignored, so without a stored value
     * the result is false.
     */
    public boolean getBoolParameter(String name) {
        if (mDynaConf.contains(name)) {
            return mDynaConf.getBoolean(name, false);
        }
        return false;
    }

    public void setParameter(String name, String value) {
        SharedPreferences.Editor editor = mDynaConf.edit();
        editor.putString(name, value);
        // commit writes synchronously, so the value is saved and visible to the getters when this
        // returns.
        editor.commit();
    }

    public void setIntParameter(String name, int value) {
        SharedPreferences.Editor editor = mDynaConf.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public void setLongParameter(String name, long value) {
        SharedPreferences.Editor editor = mDynaConf.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public void setBoolParameter(String name, boolean value) {
        SharedPreferences.Editor editor = mDynaConf.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

}
