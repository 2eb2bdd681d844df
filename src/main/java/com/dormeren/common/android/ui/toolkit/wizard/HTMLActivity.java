package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Activity in charge of displaying information screens of a wizard.
 */
public class HTMLActivity extends Activity {
	/**
	 * Extra key carrying the string resource id whose value is the URL to load.
	 */
	private static final String EXTRA_ACTIVITY_CONTENT = HTMLActivity.class
			.getName().concat(".content");

	private WebView mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		mContent = new WebView(this);
		mContent.setVerticalScrollBarEnabled(false);
		setContentView(mContent);
		updateContent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Must precede updateContent, which reads its extras through getIntent(), and the
		// validation, whose next page may deliver its own intent here when it shares this id.
		setIntent(intent);

		// Set by the wizard's validate button when it re-delivers this page's intent;
		// acknowledging it moves the parent wizard to the next page. Requires hosting by a
		// WizardGroupActivity.
		if (intent.getExtras().getBoolean(
				WizardGroupActivity.EXTRA_WIZARD_VALIDATE)) {
			((WizardGroupActivity) getParent()).acknowledgeValidate();
		}
		updateContent();
	}

	private void updateContent() {
		int contentResId = getIntent().getExtras().getInt(
				EXTRA_ACTIVITY_CONTENT);
		// The extra is a string resource id whose text is the URL.
		mContent.loadUrl(getString(contentResId));
	}

	static Intent asIntent(int textResId) {
		return new Intent().setClass(VVMApplication.getContext(),
				HTMLActivity.class).putExtra(EXTRA_ACTIVITY_CONTENT, textResId)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
}
