package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * A wizard page, able to display an activity or an HTML screen. Multiple
 * wizard pages compose a wizard. Pages are loaded from resource files, and
 * their content may only be HTML screens or activities.
 */
public class WizardPage {
	private static final String XML_ATTR_TITLE = "title";
	private static final String XML_ATTR_HEADER = "header";
	private static final String XML_ATTR_VALIDATE_TEXT = "validate_text";
	private static final String XML_ATTR_CANCEL_TEXT = "cancel_text";
	private static final String XML_ATTR_SKIP_TEXT = "skip_text";
	private static final String XML_ATTR_CONTENT = "content";
	private static final String XML_ATTR_BYPASS_CONTENT_TITLE = "bypass_content_title";
	private static final String XML_ATTR_SKIP_STOPPER = "skip_stopper";
	static final String XML_TAG_HTML_SCREEN = "HTMLScreen";
	static final String XML_TAG_CUSTOM_SCREEN = "CustomScreen";

	/**
	 * END_SCREEN never comes from an XML tag; only the end page constructor sets it.
	 */
	public enum PageType {
		HTML_SCREEN, CUSTOM_SCREEN, END_SCREEN, INVALID_SCREEN;
		static PageType fromString(String value) {
			// Exact, case-sensitive tag match; any other tag, including the wizard root, is
			// INVALID_SCREEN.
			return value.equals(XML_TAG_HTML_SCREEN) ? HTML_SCREEN
					: value.equals(XML_TAG_CUSTOM_SCREEN) ? CUSTOM_SCREEN
							: INVALID_SCREEN;
		}
	}

	/**
	 * Set true on custom screen intents so their activity can tell it runs inside a wizard.
	 */
	public static final String EXTRA_WIZARD_MODE = WizardPage.class.getName()
			.concat(".extras.wizard_mode");

	private final int mId;
	private final int mTitleId;
	private final int mHeaderId;
	private final int mCancelTextId;
	private final int mSkipTextId;
	private final int mValidateTextId;
	private final Intent mIntent;
	private final PageType mType;
	private final boolean mBypassTitle;
	private final boolean mSkipStopper;

	/** Several screens may be skipped, but some are not. */
	public boolean isSkipStopper() {
		return mSkipStopper;
	}

	/** Specifies if content page is to modify the Wizard title or not. */
	public boolean bypassContentTitle() {
		return mBypassTitle;
	}

	/**
	 * Builds the end page of a wizard, chaining to the given activity class.
	 */
	WizardPage(String executable) {
		mType = PageType.END_SCREEN;
		mId = android.R.id.empty;
		mTitleId = android.R.id.empty;
		mHeaderId = android.R.id.empty;
		mValidateTextId = android.R.id.empty;
		mCancelTextId = android.R.id.empty;
		mSkipTextId = android.R.id.empty;
		mSkipStopper = false;
		mBypassTitle = false;

		Intent intent = null;
		try {
			// New task and clear top because the wizard group finishes right after starting this.
			intent = new Intent().setClass(VVMApplication.getContext(), Class.forName(executable))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} catch (ClassNotFoundException e) {
			/*
			 * Unknown activity class: the page has no intent.
			 */
		}
		// Null when the class is unknown; chaining then does nothing.
		mIntent = intent;
	}

	protected WizardPage(final PageType type, XmlResourceParser parser) {
		mType = type;
		// Used as the hosted activity key, so pages with the same id, or both without one, share
		// one hosted activity.
		mId = parser.getIdAttributeResourceValue(android.R.id.empty);

		mTitleId = parser.getAttributeResourceValue(null, XML_ATTR_TITLE,
				android.R.id.empty);
		mHeaderId = parser.getAttributeResourceValue(null, XML_ATTR_HEADER,
				android.R.id.empty);

		if (PageType.HTML_SCREEN == type) {
			// Content must be a string resource reference; a missing attribute passes
			// android.R.id.empty.
			mIntent = HTMLActivity.asIntent(parser.getAttributeResourceValue(
					null, XML_ATTR_CONTENT, android.R.id.empty));
		} else if (PageType.CUSTOM_SCREEN == type) {
			Intent intent = null;
			try {
				// For custom screens content is a raw fully qualified class name, not a resource.
				intent = new Intent().setClass(VVMApplication.getContext(),
						Class.forName(parser.getAttributeValue(null,
								XML_ATTR_CONTENT)));
				// Needed so the validate re-delivery reaches the running activity's onNewIntent.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(EXTRA_WIZARD_MODE, true);
			} catch (ClassNotFoundException e) {
				/*
				 * Unknown activity class: the page has no intent.
				 */
			}
			mIntent = intent;
		} else {
			mIntent = null;
		}

		mValidateTextId = parser.getAttributeResourceValue(null,
				XML_ATTR_VALIDATE_TEXT, android.R.id.empty);
		mCancelTextId = parser.getAttributeResourceValue(null,
				XML_ATTR_CANCEL_TEXT, android.R.id.empty);
		mSkipTextId = parser.getAttributeResourceValue(null,
				XML_ATTR_SKIP_TEXT, android.R.id.empty);

		// Both flags default to false when the attribute is absent.
		mSkipStopper = parser.getAttributeBooleanValue(null,
				XML_ATTR_SKIP_STOPPER, false);

		mBypassTitle = parser.getAttributeBooleanValue(null,
				XML_ATTR_BYPASS_CONTENT_TITLE, false);
	}

	public PageType getType() {
		return mType;
	}

	/**
	 * Gets id of this page within the wizard
	 *
	 * @return id value
	 */
	public int getId() {
		return mId;
	}

	/**
	 * Gets resource id of the title if any
	 *
	 * @return R.string.* resource value if any, empty otherwise
	 */
	public int getTitleId() {
		return mTitleId;
	}

	/**
	 * Gets resource id of the header
	 *
	 * @return R.string.* resource value if any, empty otherwise
	 */
	public int getHeaderId() {
		return mHeaderId;
	}

	/**
	 * @return Intent to launch at start of this wizard page.
	 */
	public Intent getIntent() {
		return mIntent;
	}

	/** Gets resource id of the validate button text, empty if none */
	public int getValidateTextId() {
		return mValidateTextId;
	}

	/** Gets resource id of the cancel button text, empty if none */
	public int getCancelTextId() {
		return mCancelTextId;
	}

	/** Gets resource id of the skip button text, empty if none */
	public int getSkipTextId() {
		return mSkipTextId;
	}

	public boolean isEndPage() {
		return (PageType.END_SCREEN == mType);
	}

	/**
	 * For some reasons, wizard pages might want to be done once and vanish for
	 * this configuration. By default, we do not manage this case.
	 *
	 * @return true if wizard page is to be displayed
	 */
	protected boolean shallDisplay() {
		return true;
	}

	/**
	 * In some cases, WizardPage might need to do additional work when receiving
	 * the Validate user wish. Nothing done by default.
	 */
	protected void onValidation() {
		return;
	}
}
