/*
 * Lets the user change a voicemail PIN, either as a standalone settings screen or as a page inside
 * a setup wizard (mInNUT, read from the launching intent). checkPINCode validates the current, new
 * and repeated PIN against length limits from the service configuration and operator resource
 * flags, and commitPINCode hands valid input to IMainService.updatePassword. If the service is not
 * yet available, the commit is deferred until mHandler receives the connected message. In wizard
 * mode the save button is hidden, validation is triggered through onNewIntent, and the wizard
 * parent is advanced with acknowledgeValidate, either at once or after mCallBack reports success.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.TextUtils;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.common.android.ui.toolkit.wizard.WizardGroupActivity;
import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PINCodeSetup extends Activity {

	private static final String TAG = Application.getApplicationTag() + "-" + PINCodeSetup.class.getSimpleName();

	EditText mCurrentPINText;
	EditText mNewPINText;
	EditText mRepeatPINText;
	Button mSaveButton;

	/**
	 * True when launched as a wizard page; it decides title visibility, save button visibility and
	 * whether a commit finishes the activity or advances the wizard.
	 */
	boolean mInNUT = false;

	/**
	 * Stays 0 until onCreate reads it, and a minimum of 0 lets any non-empty PIN pass the length
	 * check.
	 */
	private int mCodeMinLength = 0;

	/**
	 * Set only when the provisioning status is READY; then an empty current PIN is rejected.
	 */
	private boolean mCheckEmptyCurrent = false;

	private static final int NUT_WAIT_DIALOG_ID = 1;

	/**
	 * Passed to the service only when commitToServer waits for the result; the work is posted with
	 * runOnUiThread because dialogs, toasts and the wizard parent must be touched on the main
	 * thread.
	 */
	private final MainServiceCallback mCallBack = new MainServiceCallback() {

		@Override
		public void updatePasswordResult (final boolean result) throws RemoteException {

			runOnUiThread(new Runnable() {

				@Override
				public void run () {

					// Dismisses the progress dialog shown by commitToServer, whether the update
					// succeeded or failed.
					removeDialog(NUT_WAIT_DIALOG_ID);

					// On success the wizard parent is told to move on; on failure the page stays
					// so the user can retry.
					if (result) {
						ToastManager.getInstance().shortToast(PINCodeSetup.this, R.string.pincode_set_toast);
						((WizardGroupActivity) PINCodeSetup.this.getParent()).acknowledgeValidate();
					} else {
						ToastManager.getInstance().shortToast(PINCodeSetup.this, R.string.pincode_error_toast);
					}
				}
			});
		}
	};

	/**
	 * Given to VVMApplication.startService so a deferred commit runs once the service reports it
	 * is connected.
	 */
	private Handler mHandler = new Handler() {

		/*
		 * (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage (Message msg) {

			// service started, commit now
			if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED) {
				IMainService iService = VVMApplication.getIService();
				commitToServer(iService);
			}
		}

	};

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra leaves the activity in settings mode.
			mInNUT = extras.getBoolean(WizardPage.EXTRA_WIZARD_MODE);
		}

		if (!mInNUT) {
			// Outside the wizard an unprovisioned account cannot change its PIN; finish does not
			// stop onCreate, so the layout below is still built.
			if (SubscribingStatus.ProvisioningStatus.NEW == SubscribingStatus.get().getCurrentLocalStatus()) {
				ToastManager.getInstance().shortToast(this, R.string.pincode_nut_not_done_toast);
				finish();
			}
		}

		LayoutInflater li = LayoutInflater.from(this);
		View viewToLoad = li.inflate(R.layout.pincode_activity, null);
		setContentView(viewToLoad);

		// makes sure nut wizard title is not the same as settings screen title
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.pincode_title);
		if (mInNUT) {
			titleLayout.setVisibility(View.GONE);
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(R.string.pincode_title);
		}

		long lastSet = VVMApplication.getConfiguration().getPinCodeLastSetDate();
		TextView lastModifiedView = (TextView) findViewById(R.id.pincode_last_modified);
		LinearLayout lastModifiedLayout = (LinearLayout) findViewById(R.id.pincode_last_modified_bg);

		// 0 means no PIN date was stored, so the last-set line is hidden.
		if ((titleView != null) && (!mInNUT)) {
			if (0 == lastSet) {
				lastModifiedLayout.setVisibility(View.GONE);
			} else {
				lastModifiedLayout.setVisibility(View.VISIBLE);
				lastModifiedView.setText(getString(R.string.pincode_title_last_set,
					new SimpleDateFormat().format(new Date(lastSet))));
			}
		}

		mSaveButton = (Button) findViewById(R.id.pincode_ok_btn);

		int maxLength =
			VVMApplication.getServiceConfiguration().getIntParameter("tui_pwd_max_length");

		// One length filter is shared by all three fields; with a maximum of 8, typing stops at 8
		// characters.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(maxLength) };
		mCodeMinLength =
			VVMApplication.getServiceConfiguration().getIntParameter("tui_pwd_min_length");

		mCurrentPINText = (EditText) findViewById(R.id.pincode_current_pin);
		mCurrentPINText.setFilters(filters);

		mNewPINText = (EditText) findViewById(R.id.pincode_new_pin);
		mNewPINText.setFilters(filters);

		mRepeatPINText = (EditText) findViewById(R.id.pincode_repeat_pin);
		mRepeatPINText.setFilters(filters);

		mSaveButton.setOnClickListener(mSaveClickListener);

		mSaveButton.setVisibility(mInNUT ? View.GONE : View.VISIBLE);

		// After provisioning, the hint to keep the current field blank is hidden and the current
		// PIN becomes mandatory.
		if (SubscribingStatus.ProvisioningStatus.READY == SubscribingStatus.get().getCurrentLocalStatus()) {
			findViewById(R.id.pincode_keep_field_blank).setVisibility(View.INVISIBLE);
			mCheckEmptyCurrent = true;
		}

		Button vvmButton = (Button) findViewById(R.id.vvm_title_menu_button);
		vvmButton.setVisibility(View.GONE);
		VVMApplication.setSpeakerphone(this);

	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// The wizard sends this validate extra when the user advances; a failed check leaves the
		// page in place with a toast.
		if (intent.getExtras().getBoolean(WizardGroupActivity.EXTRA_WIZARD_VALIDATE)) {
			if (checkPINCode())
				commitPINCode();
		}
	}

	private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick (View v) {

			if (checkPINCode()) {
				commitPINCode();
			}
		}
	};

	/**
	 * Returns true only when every check passes; checks run in order and the first failure shows
	 * its toast: required current PIN, empty new or repeat, too short, mismatch, same as current,
	 * then the operator digit rules.
	 */
	boolean checkPINCode () {

		boolean valid = false;

		String newPIN = mNewPINText.getText().toString();
		String repeatPIN = mRepeatPINText.getText().toString();

		String currentPIN = mCurrentPINText.getText().toString();

		// A length of 0 skips the minimum-length check on the current PIN below.
		int currentPINLength = (currentPIN == null) ? 0 : currentPIN.length();

		// once provisioned, the current PIN must not be empty
		if (mCheckEmptyCurrent && ((currentPIN == null) || (currentPINLength == 0))) {
			ToastManager.getInstance().shortToast(this, R.string.pincode_empty_toast);
		} else {
			if ((newPIN == null) || (newPIN.length() == 0) || (repeatPIN == null) || (repeatPIN.length() == 0)) {
				ToastManager.getInstance().shortToast(this, R.string.pincode_empty_toast);
			} else {
				// With a minimum of 4, a new and repeated PIN of 123 fails here, as does a
				// non-empty current PIN of 12.
				if (((mCodeMinLength > newPIN.length()) ||
					(mCodeMinLength > repeatPIN.length())) || ((currentPINLength != 0) && (mCodeMinLength > currentPINLength))) {
					ToastManager.getInstance().shortToast(this, R.string.pincode_tooshort_toast);
				} else {
					if (!newPIN.equals(repeatPIN)) {
						ToastManager.getInstance().shortToast(this, R.string.pincode_mismatch_toast);
					} else if (newPIN.equals(currentPIN)) {
						ToastManager.getInstance().shortToast(this, R.string.pincode_same_with_current_toast);
					} else {
						// Both digit rules apply only when the operator's boolean resource enables
						// them.
						if ((getResources().getBoolean(R.attr.operator_pincode_forbid_same_digits)) && (TextUtils.sameChars(newPIN))) {
							ToastManager.getInstance().shortToast(this, R.string.pincode_same_digits_toast);
						} else if ((getResources().getBoolean(R.attr.operator_pincode_forbid_consecutive_digits)) &&
							(TextUtils.consecutiveChars(newPIN))) {
							ToastManager.getInstance().shortToast(this, R.string.pincode_consecutive_digits_toast);
						} else {
							valid = true;
						}
					}
				}
			}
		}
		return valid;
	}

	@Override
	protected Dialog onCreateDialog (int id) {

		Dialog dialog;
		// Non-cancelable and indeterminate, so the wizard page cannot be left before mCallBack
		// removes it.
		if (NUT_WAIT_DIALOG_ID == id) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle(R.string.pincode_updating_dialog_title);
			progressDialog.setMessage(getString(R.string.pincode_updating_dialog_msg));
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	void commitPINCode () {

		// A null service means it is not bound yet; starting it defers the commit to mHandler.
		IMainService iService = VVMApplication.getIService();
		if (iService != null) {
			commitToServer(iService);
		} else {
			VVMApplication.startService(mHandler);
		}
	}

	private void commitToServer (IMainService iService) {

		try {
			// Waiting for the server happens only in the wizard and only when the operator flag
			// asks for it; otherwise the callback is null and the outcome of the update is not
			// observed here.
			boolean shallWait =
				(mInNUT && this.getResources().getBoolean(R.attr.operator_nut_pinsetup_wait_server_result));
			iService.updatePassword(shallWait ? mCallBack : null, mCurrentPINText.getText().toString(), mNewPINText
				.getText().toString());
			if (shallWait) {
				showDialog(NUT_WAIT_DIALOG_ID);
			} else {
				// Without waiting, the page moves on immediately after the request is sent.
				ToastManager.getInstance().shortToast(this, R.string.pincode_updating_dialog_msg);
				if (mInNUT) {
					((WizardGroupActivity) this.getParent()).acknowledgeValidate();
				} else {
					finish();
				}
			}
		} catch (RemoteException e) {
			// The activity stays open after a failed call so the user can try again.
			ToastManager.getInstance().shortToast(this, R.string.pincode_error_toast);
			if (Application.DEBUG) {
				Log.d(TAG, "MainService.updatePassword RemoteException: " + e.getLocalizedMessage());
			}
		}
	}

	@Override
	protected void onDestroy () {

		super.onDestroy();

		System.gc();
	}

}
