package com.dormeren.vvmclient.android.ui.actions;

import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.storage.Message;

import org.xmlpull.v1.XmlPullParserException;

/**
 * this is the super class for all message actions that will tag the
 * messages, untag, or operation involving tags
 */
public abstract class TagAction extends MultiMessageAction {

	private static final String XML_ATTR_NAME = "name";
	private static final String XML_ATTR_ON_UNREAD = "on_unread";

	/** tag targeted name */
	private String mName = null;

	/**
	 * allow to specify whether the tag action is available on unread
	 * messages. default is set to true and can be put to false depending on
	 * the usage settings in the XML setup file
	 */
	private boolean mApplyOnUnread = true;

	/**
	 * The tag name and unread flag are carried over because loadDataFrom runs only on the
	 * prototype.
	 */
	public Action copy () {
		TagAction action = (TagAction) super.copy();
		action.mName = mName;
		action.mApplyOnUnread = mApplyOnUnread;
		return action;
	}

	protected boolean loadDataFrom(XmlResourceParser parser)
		throws XmlPullParserException {

		if (super.loadDataFrom(parser)) {
			mName = parser.getAttributeValue(null, XML_ATTR_NAME);
			// A missing on_unread attribute means the action is allowed on unread messages.
			mApplyOnUnread = parser.getAttributeBooleanValue(null,
				XML_ATTR_ON_UNREAD, true);
			return true;
		}
		return false;
	}

	/*package*/boolean mustBePresent(Message message) {
		// An expired message is excluded while it is in favorites. Unread messages are excluded
		// when on_unread is false.
		return super.mustBePresent(message)
				&& ( !message.hasExpired() || ! "favorites".equals(message.getTag()))
				&& ( mApplyOnUnread || Message.Status.UNREAD != message.getStatus());
	}

	public String toString() {

		return super.toString()
				+ "* tag name        = " + mName + "\n"
				+ "* apply on unread = " + mApplyOnUnread+ "\n";
	}

	/**
	 * get the name of the tag to be defined
	 * 
	 * @return name of the tag as provided in the XML configuration file
	 */
	protected String getName() {

		return mName;
	}

}
