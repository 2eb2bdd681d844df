/*
 * Sets up an activity-launching action from its XML element. The class named in the activity
 * attribute becomes the intent target, the action's text id is added as a title extra, and each
 * nested extra tag adds one string extra. apply then starts that intent. The action is offered
 * only when its context is a Navigation activity.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.Navigation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Action that launches an activity with the provided parameters
 */
public class StartActivity extends Action {

	private static final String XML_ATTR_ACTIVITY = "activity";
	private static final String XML_TAG_EXTRA     = "extra";

	private final Intent mIntent = new Intent();

	protected boolean loadDataFrom(XmlResourceParser parser)
		throws XmlPullParserException {

		if (super.loadDataFrom(parser)) {
			final String clazz = parser.getAttributeValue(null, XML_ATTR_ACTIVITY);
			// An unknown class name makes the load return false.
			try {
				final Class<?> activity = Class.forName(clazz);
				mIntent.setClass(VVMApplication.getContext(), activity);
			} catch (ClassNotFoundException e) {
				return false;
			}
			mIntent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.title", mTextId);
			// read the nested extra tags up to the end of this action's element
			while (XmlPullParser.END_TAG != parser.getEventType()
					|| !matchXMLTag(parser.getName())) {
				int event;
				try {
					event = parser.next();
				} catch (IOException e) {
					return false;
				}
				if (XmlPullParser.START_TAG == event) {
					if (XML_TAG_EXTRA.equals(parser.getName())) {
						// Only the first attribute of each extra tag is read, as the extra's name
						// and value; for example, an extra tag with mode="x" puts a string extra
						// mode=x.
						mIntent.putExtra(parser.getAttributeName(0),
							parser.getAttributeValue(0));
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void apply(boolean silent) {

		mContext.startActivity(mIntent);
	}

	@Override
	public boolean mustBePresent() {

		return mContext instanceof Navigation;
	}
}
