package com.dormeren.common.android.ui.toolkit.wizard;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.ui.toolkit.ActivityGroup;

import java.util.ArrayList;

/**
 * Activity group running a wizard defined in an XML resource. Each page's
 * activity is hosted in the group, while the title, header and the
 * validation, cancellation and skip buttons are updated for each page.
 * Pages may be skipped if allowed, and the wizard may be set up with a custom
 * layout.
 */
public class WizardGroupActivity extends ActivityGroup {
	/**
	 * Position used when the wizard has no pages.
	 */
	private static final int INVALID_POSITION = -1;
	public static final String EXTRA_WIZARD_VALIDATE = WizardGroupActivity.class
			.getName().concat(".validate");

	/**
	 * Shared by every page view added to the activities zone.
	 */
	private static final LinearLayout.LayoutParams LAYOUT_PARAMS =
	/* Fill parent both horizontally and vertically, with weight 1. */
	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT, 1.0f);

	protected ViewGroup mActivitiesZone;
	protected WebView mHeader;
	protected Button mSkipButton;
	protected Button mCancelButton;
	protected Button mValidateButton;

	/** Each step to follow within the wizard. */
	ArrayList<WizardPage> mPages;

	/** Current position within the pages. */
	int mPosition = INVALID_POSITION;

	private final View.OnClickListener mValidateListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Re-deliver the page intent flagged for validation
			final WizardPage page = mPages.get(mPosition);

			// Cloned so the page's stored intent never gains the validate extra; later plain
			// launches stay unflagged. Same id plus single-top intents reach the running child's
			// onNewIntent.
			mManager.startActivity(String.valueOf(page.getId()),
					((Intent) page.getIntent().clone()).putExtra(
							EXTRA_WIZARD_VALIDATE, true));
		}
	};
	private final View.OnClickListener mSkipListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Go to the next skip-stopper page, or the last one
			while (!isLast() && !mPages.isEmpty()) {
				final WizardPage next = mPages.get(++mPosition);
				if (next.isSkipStopper()) {
					break;
				}
			}

			// Skipping true keeps onWizardComplete from running if this reaches the end page.
			launchCurrent(true);
		}
	};
	private final View.OnClickListener mCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Close the wizard
			finish();
		}
	};

	/** Manager of the activities hosted by this group */
	final LocalActivityManager mManager = getLocalActivityManager();

	private final int mWizardSetupId;
	private final int mWizardLayoutId;
	private PageFactory mFactory;

	/** Set while a page's activity is being started. */
	private boolean mStartingActivity;

	public WizardGroupActivity(int wizardSetupResId, int wizardLayoutId) {
		this(wizardSetupResId, wizardLayoutId, new PageFactory());
	}

	public WizardGroupActivity(int wizardSetupResId, int wizardLayoutId,
			PageFactory factory) {
		mWizardSetupId = wizardSetupResId;
		mWizardLayoutId = wizardLayoutId;
		mFactory = factory;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPages = new WizardSetupLoader(this, mWizardSetupId, mFactory)
				.getPages();
		// Empty wizard gets INVALID_POSITION, for which isLast() is true.
		mPosition = mPages.isEmpty() ? INVALID_POSITION : 0;

		// android.R.id.empty as the layout means no wizard layout: pages fill the decor view, with
		// no header, title handling or buttons.
		if (android.R.id.empty == mWizardLayoutId) {
			mActivitiesZone = (ViewGroup) getWindow().getDecorView();
		} else {
			setContentView(mWizardLayoutId);

			mActivitiesZone = (ViewGroup) findViewById(R.id.wizard_content);

			mHeader = (WebView) findViewById(R.id.wizard_header);

			mCancelButton = (Button) findViewById(R.id.wizard_cancel);
			mSkipButton = (Button) findViewById(R.id.wizard_skip);
			mValidateButton = (Button) findViewById(R.id.wizard_validate);

			// Each button is optional in a custom layout; a missing one stays null and is ignored
			// by updateButton.
			if (null != mValidateButton) {
				mValidateButton.setOnClickListener(mValidateListener);
			}
			if (null != mSkipButton) {
				mSkipButton.setOnClickListener(mSkipListener);
			}
			if (null != mCancelButton) {
				mCancelButton.setOnClickListener(mCancelListener);
			}
		}

		launchCurrent(false);
	}

	public boolean isFirst() {
		return mPosition == 0;
	}

	public boolean isLast() {
		// Also true for an empty list at INVALID_POSITION (-1 <= -1).
		return mPages.size() - 1 <= mPosition;
	}

	/** @return true if moved to the next page */
	public boolean next() {
		boolean moved = false;
		if (!mPages.isEmpty() && !isLast()) {
			++mPosition;
			launchCurrent(false);
			moved = true;
		}
		return moved;
	}

	/** @return true if moved to the previous page */
	public boolean previous() {
		boolean moved = false;
		if (!mPages.isEmpty() && !isFirst()) {
			--mPosition;
			launchCurrent(false);
			moved = true;
		}
		return moved;
	}

	/**
	 * Allows changing validate dynamically, depending upon user input.
	 */
	public void enableValidate(boolean enable) {
		// Requires a layout that provides the validate button.
		mValidateButton.setEnabled(enable);
	}

	/**
	 * Launches the page at the current position, chaining to the end intent
	 * when it is the end page.
	 */
	public void launchCurrent(boolean skipping) {
		// An empty wizard has no page to launch.
		if (INVALID_POSITION == mPosition) {
			return;
		}
		WizardPage current = mPages.get(mPosition);

		if (current.isEndPage()) {
			chain(current, skipping);
		} else {
			launchPage(current);
		}
	}

	/**
	 * Displays the given page, or moves to the next one when the page is not
	 * displayed.
	 */
	public void launchPage(final WizardPage page) {
		// A page that does not display is passed over. On the last page next() does not move, so
		// the previous content stays.
		if (updateContent(page)) {
			updateContainer(page);
		} else {
			next();
		}
	}

	private void chain(WizardPage current, boolean skipping) {
		Intent next = current.getIntent();

		// Without an intent the wizard stays open on its current content.
		if (next != null) {
			if (!skipping) {
				onWizardComplete();
			}
			startActivity(next);
			// Tearing off this group as we are chaining to another one
			finish();
		}
	}

	/**
	 * Called when wizard has been properly completed user side (with no skip).
	 * Default behaviour is to do nothing.
	 */
	public void onWizardComplete() {
	}

	private boolean updateContent(WizardPage page) {
		boolean shown = false;

		// A page whose activity class was not found has no intent and is passed over.
		if (page.shallDisplay() && null != page.getIntent()) {
			// Makes finishFromChild throw if the child finishes during its own start, so the page
			// can be discarded below.
			mStartingActivity = true;

			try {
				View activityView = mManager.startActivity(
						String.valueOf(page.getId()), page.getIntent())
						.getDecorView();

				// Only one page view is kept in the zone at a time.
				mActivitiesZone.removeAllViews();
				mActivitiesZone.addView(activityView, LAYOUT_PARAMS);

				activityView.setFocusableInTouchMode(true);
				activityView.requestFocus();
				shown = true;
			} catch (RuntimeException re) {
				// The manager wraps exceptions from the child's start, so the marker exception
				// arrives as the cause. Anything else is rethrown.
				if (re.getCause() instanceof ActivityGroup.OnCreateActivityFinishException) {
					/*
					 * The activity finished while being started: discard it
					 * without displaying anything.
					 */
					mManager.destroyActivity(String.valueOf(page.getId()),
							true);
				} else {
					throw re;
				}
			} finally {
				// Cleared even when the start throws, so later child finishes go the standard way.
				mStartingActivity = false;
			}
		}
		return shown;
	}

	/**
	 * Shows the child's title in the title bar, unless the current page
	 * bypasses content titles.
	 */
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		// Titles come from the page at the current position, not from the child passed in.
		if (!mPages.get(mPosition).bypassContentTitle()) {
			TextView titleBar = (TextView) findViewById(R.id.title_text);
			if (null != titleBar) {
				titleBar.setText(title);
			}
		}
	}

	/**
	 * Allows to update the container of the group activity for a given intent.
	 *
	 * @param page
	 *            The activity page
	 */
	protected void updateContainer(WizardPage page) {
		int title = page.getTitleId();
		// Do not update title if the value is empty
		if (android.R.id.empty != title) {
			TextView titleBar = (TextView) findViewById(R.id.title_text);
			if (null != titleBar) {
				titleBar.setText(title);
			}
		}

		if (null != mHeader) {
			int headerPageId = page.getHeaderId();
			if (android.R.id.empty == headerPageId) {
				// GONE removes the header's space; buttons use INVISIBLE below to keep theirs.
				mHeader.setVisibility(View.GONE);
			} else {
				mHeader.loadUrl(getString(headerPageId));
				mHeader.setVisibility(View.VISIBLE);
			}
		}

		updateButton(mCancelButton, page.getCancelTextId());
		updateButton(mSkipButton, page.getSkipTextId());
		updateButton(mValidateButton, page.getValidateTextId());
	}

	private void updateButton(Button button, int textResourceId) {
		if (null != button) {
			if (android.R.id.empty == textResourceId) {
				button.setVisibility(View.INVISIBLE);
			} else {
				button.setText(textResourceId);
				button.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A child finishing while it is being started raises an exception, so that
	 * the starting page can be discarded instead of going through the standard
	 * finish process.
	 */
	@Override
	public void finishFromChild(Activity child) {
		if (mStartingActivity) {
			// Unwinds through the manager's startActivity up to updateContent's catch.
			throw new OnCreateActivityFinishException(child);
		} else {
			super.finishFromChild(child);
		}
	}

	/**
	 * Notifies the current page of its validation and goes next.
	 */
	public void acknowledgeValidate() {
		final WizardPage page = mPages.get(mPosition);
		// The page is notified before the position changes.
		page.onValidation();
		next();
	}

	/** Allows extending wizard pages to be created. */
	protected static class PageFactory {
		/**
		 * Builds a wizard page for the XML parsed as of the given type.
		 */
		protected WizardPage buildPage(final WizardPage.PageType type,
				XmlResourceParser parser) {
			// Override to return WizardPage subclasses, for example ones redefining shallDisplay
			// or onValidation.
			return new WizardPage(type, parser);
		}
	}
}
