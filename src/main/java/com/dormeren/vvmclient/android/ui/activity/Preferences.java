/*
 * Settings screen for the visual voicemail client. It builds the preference tree from XML, removes
 * entries the operator configuration disables, and routes clicks to sub-activities, dialogs,
 * message wiping or service activation. Wiping marks message rows as DELETED in the provider after
 * a confirmation dialog, then a callback broadcasts an action. Toggling activation posts a form
 * over HTTPS on a background task, to an address picked by the pattern of the user's number; on a
 * 200 reply it flips the local provisioning status and the entry's title. A shared-preferences
 * listener rebuilds the tree after outside changes, and mSelfChange suppresses it during click
 * handling.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.TextView;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.PreferenceActivity;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.VVMProvider;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Preferences extends PreferenceActivity {
	private static final String TAG = Application.getApplicationTag() + "-"
			+ Preferences.class.getSimpleName();
	/**
	 * Obtained in onCreate; populatePreferences and onResume rely on it, so they can only work
	 * after onCreate has run.
	 */
	Configuration mConf;
	/**
	 * Null until the first populatePreferences; later calls clear it before inflating again.
	 */
	PreferenceScreen mRoot = null;
	AlertDialog mAboutDialog, mWipeDialog;
	/**
	 * True only while onPreferenceTreeClick runs, so mSettingsListener skips rebuilding the tree
	 * for changes the click itself causes.
	 */
	boolean mSelfChange = false;
	/**
	 * Searched with find() in the stripped user number: "0639" followed by six digits, e.g.
	 * "0639123456".
	 */
	private String mRegularExpressionMayotte = "0639[0-9]{6}";
	/**
	 * "069" followed by seven digits, e.g. "0691234567"; only tried when the Mayotte pattern did
	 * not match.
	 */
	private String mRegularExpressionReunion = "069[0-9]{7}";
	/**
	 * Set from the imap_user parameter on click, then overwritten with its stripped form by the
	 * number checks, and sent as the "from" field.
	 */
	private String realPhoneNumberUser = "";
	private boolean isMayotte = false;
	private boolean isReunion = false;
	/**
	 * Assigned in populatePreferences; onPostExecute changes its title and summary after a
	 * successful request.
	 */
	private Preference serviceActivationPref;
	/**
	 * Set in doInBackground to whether the status was PROVISIONED, meaning an activation request,
	 * and read in onPostExecute to choose the new status and texts.
	 */
	private Boolean currentStatusServiceVvvm = false;

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		// Every lookup through this activity, whatever name or mode is asked, gets the private
		// Configuration.PREFERENCES_NAME file, so the inflated preferences share the store that
		// Configuration reads.
		return super.getSharedPreferences(Configuration.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		// The layout may lack title_text, hence the null check.
		if (titleTextView != null) {
			titleTextView.setText(R.string.settings_title);
		}

		mConf = VVMApplication.getConfiguration();
	}

	void populatePreferences() {
		// Clearing first keeps a rebuild from adding every entry a second time.
		if (mRoot != null)
			mRoot.removeAll();

		addPreferencesFromResource(R.xml.preferences);
		mRoot = getPreferenceScreen();

		// Trash and favorite entries are removed when the operator config disables them; because
		// each rebuild starts again from the XML, they return if enabled later.
		if (!mConf.isOperatorEnabled("trash")) {
			seekAndDestroyPreference(
					getString(R.string.settings_key_enable_trash), mRoot);
			seekAndDestroyPreference(
					getString(R.string.settings_key_delete_trash_messages),
					mRoot);
		}

		if (!mConf.isOperatorEnabled("favorites")) {
			seekAndDestroyPreference(
					getString(R.string.settings_key_display_favorite), mRoot);
		}

		// Only the trash switch gets mChangeListener, so turning it off can first ask to wipe
		// trashed messages.
		Preference prefTrash = mRoot.findPreference(getString(R.string.settings_key_enable_trash));
		if (prefTrash != null)
			prefTrash.setOnPreferenceChangeListener(mChangeListener);
		
		// set service activation preference value
		serviceActivationPref = mRoot.findPreference(getString(R.string.settings_key_deactivate_service));
		if (serviceActivationPref != null) {
			// PROVISIONED means the service can be activated, so the entry offers activation; NEW
			// and READY offer deactivation; any other status removes the entry from the tree.
			switch (SubscribingStatus.get().getCurrentLocalStatus()) {
			case PROVISIONED:
				// change title/summary to activate the service
				serviceActivationPref.setTitle(R.string.settings_activate_service_title);
				serviceActivationPref.setSummary(R.string.settings_activate_service_summary);
				break;
				
			case NEW:
			case READY:
				// change title/summary to deactivate the service
				serviceActivationPref.setTitle(R.string.settings_deactivate_service_title);
				serviceActivationPref.setSummary(R.string.settings_deactivate_service_summary);
				break;
				
			default:
				seekAndDestroyPreference(
						getString(R.string.settings_key_deactivate_service), 
						mRoot);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume so status or operator options changed meanwhile are shown.
		populatePreferences();
		mConf.registerPreferenceChangeListener(mSettingsListener);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The flag spans the whole dispatch; the settings listener posts through runOnUiThread,
		// which runs at once on the UI thread, so writes made during the click see it set.
		mSelfChange = true;
		boolean rc = true;

		if (getString(R.string.settings_key_greeting)
				.equals(preference.getKey()))
			launchGreeting();
		else if (getString(R.string.settings_key_pin_code).equals(preference.getKey())) {
			launchPINCode();
		} else if (getString(R.string.settings_key_deactivate_service)
				.equals(preference.getKey())) {
			// The number is read fresh on each click and used later by the background task.
			realPhoneNumberUser = VVMApplication.getServiceConfiguration()
					.getParameter("imap_user");
			// With no network only a toast is shown and no request is sent.
			if (!NetworkStatus.get().isConnected()) {
				ToastManager
						.getInstance()
						.shortToast(
								getApplicationContext(),
								R.string.bootstrap_no_network_error_dialog_text);
			} else {
				sendResuestActivation();
			}
		} else if (getString(R.string.settings_key_delete_trash_messages)
				.equals(preference.getKey()))
			wipeMessages("trash", mEmptyTrashCallback);
		else if (getString(R.string.settings_key_delete_all_messages).equals(
				preference.getKey()))
			wipeMessages(null, mWipeCallback);
		else if (getString(R.string.settings_key_user_guide).equals(
				preference.getKey()))
			launchUserGuide();
		else if (getString(R.string.settings_key_about).equals(
				preference.getKey()))
			showAboutDialog();
		else
			rc = super.onPreferenceTreeClick(preferenceScreen, preference);

		mSelfChange = false;

		return rc;
	}

	private void launchGreeting() {
		Intent intent = new Intent();
		intent.setClass(Preferences.this, GreetingActivity.class);
		startActivity(intent);
	}

	private void launchPINCode() {		
		Intent intent = new Intent();
		intent.setClass(Preferences.this, PINCodeSetup.class);
		startActivity(intent);
	}

	private void launchUserGuide() {
		Intent intent = new Intent();
		intent.setClass(Preferences.this, UserGuide.class);
		startActivity(intent);
	}

	private void showAboutDialog() {
		// Displaying an about dialog on the screen.
		mAboutDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.preferences_about_dialog_title)
				.setMessage(
						getString(R.string.preferences_about_dialog_text,
								getResources().getString(R.string.app_build)))
				.setPositiveButton(R.string.preferences_about_dialog_done_btn,
						null).show();
	}

	/**
	 * Depth-first search that removes the first non-group preference whose key equals key from its
	 * direct parent. It returns true once removed so callers stop, and false if nothing matched;
	 * groups are searched but never removed themselves.
	 */
	private boolean seekAndDestroyPreference(String key, PreferenceGroup root) {
		int count = root.getPreferenceCount();

		for (int index = 0; index < count; ++index) {
			Preference pref = root.getPreference(index);

			if (pref instanceof PreferenceGroup) {
				if (seekAndDestroyPreference(key, (PreferenceGroup) pref))
					return true;
			} else if (key.equals(pref.getKey()))
				return root.removePreference(pref);
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed before the activity goes so their windows are not leaked.
		if (mAboutDialog != null)
			mAboutDialog.dismiss();

		if (mWipeDialog != null)
			mWipeDialog.dismiss();

		super.onDestroy();

		System.gc();
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			runOnUiThread(new Runnable() {
				public void run() {
					// The rebuild runs on the UI thread and is skipped while mSelfChange is set.
					if (!mSelfChange)
						populatePreferences();
				}
			});
		}
	};

	private final Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean onPreferenceChange(final Preference preference,
				Object newValue) {

			// Only switching trash off is intercepted. Returning false rejects the change:
			// wipeMessages returns false while a dialog is up, and the callback commits false
			// itself after confirmation. If nothing is trashed it returns true and the change goes
			// through. In read-only mode, or if the user cancels, the switch stays on.
			if (getString(R.string.settings_key_enable_trash).equals(
					preference.getKey()) && Boolean.FALSE.equals(newValue))
				return wipeMessages("trash", new WipeMessagesCallback() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void onMessagesWiped() {
						// The wipe has been performed so commit the settings
						// change.
						preference.getEditor().putBoolean(preference.getKey(),
								false).commit();
					}
				});

			return true;
		}
	};

	/**
	 * Actions broadcast after a confirmed wipe of all messages or of the trash.
	 */
	static final String BCAST_ACTION_WIPE = "bcast_action_wipe";
	static final String BCAST_ACTION_EMPTY_TRASH = "bcast_action_empty_wipe";

	/**
	 * Invoked only from the confirm button of the wipe dialog, after the update.
	 */
	private static interface WipeMessagesCallback {
		public void onMessagesWiped();
	}

	WipeMessagesCallback mWipeCallback = new WipeMessagesCallback() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onMessagesWiped() {
			sendBroadcast(new Intent(BCAST_ACTION_WIPE));
		}
	};

	WipeMessagesCallback mEmptyTrashCallback = new WipeMessagesCallback() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onMessagesWiped() {
			sendBroadcast(new Intent(BCAST_ACTION_EMPTY_TRASH));
		}
	};

	/**
	 * Returns true when there is nothing to confirm (no matching message) and false when a
	 * dialog was shown (the read-only warning or the confirmation).
	 * With a null tag every message is counted and
	 * marked; with a tag only CLEAN messages are counted, but every message with that tag is
	 * marked.
	 */
	boolean wipeMessages(final String tag, final WipeMessagesCallback cb) {

		// First checking if we are in a read-only mode (cancel change in that
		// case).
		if (VVMApplication.readOnlyMode()) {
			// Alerting the user.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.action_warn_read_only_title)
					.setMessage(R.string.action_warn_read_only_msg)
					.setNeutralButton(android.R.string.ok, null)

					.show();

			return false;
		}

		// Checking the presence of messages (or trashed message) before
		// showing the wiping dialog.

		Cursor cursor = getContentResolver().query(
				VVMProvider.Messages.CONTENT_URI,
				new String[] { "_id" },
				tag == null ? null : "TAG=\"" + tag
						+ "\"" + " AND SYNC="
						+ com.dormeren.vvmclient.android.storage.Message.SyncState.CLEAN.ordinal(), null, null);

		// count stays 0 when the provider returns a null cursor, which counts as nothing to wipe.
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			// Closing the cursor.
			cursor.close();
		}

		// Nothing to wipe.
		if (count == 0)
			return true;

		// Setting the dialog body.
		int body = R.string.preferences_wipe_confirm_dialog_body;

		// The tag "trash" picks the trash-specific text; any other tag uses the general one.
		if ("trash".equals(tag))
			body = R.string.preferences_wipe_trash_confirm_dialog_body;

		// Displaying a warning dialog.
		mWipeDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.preferences_wipe_confirm_dialog_title)
				.setMessage(body)

				.setPositiveButton(
						R.string.preferences_wipe_confirm_dialog_yes_btn,
						new DialogInterface.OnClickListener() {

							// On confirm the notification is cancelled and every row matching the
							// tag has SYNC set to DELETED. The toast appears only when wiped > 0,
							// but the callback runs even when no row changed.
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancelling new message notification if any.
								NewMessageNotification.cancelNotification();

								// Marking all messages to be deleted.
								ContentValues values = new ContentValues();
								values.put("SYNC",
										com.dormeren.vvmclient.android.storage.Message.SyncState.DELETED.value());

								int wiped = getContentResolver().update(
										VVMProvider.Messages.CONTENT_URI,
										values,
										tag == null ? null
												: "TAG=\"" + tag + "\"",
										null);

								if (wiped > 0)
									ToastManager
											.getInstance()
											.shortToast(
													Preferences.this,
													R.string.settings_toast_messages_deleted);

								// Calling the callback if any.
								if (cb != null)
									cb.onMessagesWiped();
							}

						})

				.setNegativeButton(
						R.string.preferences_wipe_confirm_dialog_no_btn, null)

				.show();

		// False so mChangeListener keeps the trash switch as it was until the callback commits.
		return false;
	}
	
	/**
	 * Receives status messages from VVMApplication.startService; activation runs only on
	 * SERVICE_STATUS_CONNECTED, and other messages are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED) {
				IMainService service = VVMApplication.getIService();
				activateService(service);
			}
		}
	};
	
	/**
	 * Uses the bound service if there is one; otherwise starts it and lets mHandler finish once
	 * connected.
	 */
	private void handleServiceActivation() {
		IMainService service = VVMApplication.getIService();
		if (service != null) {
			activateService(service);
		} else {
			VVMApplication.startService(mHandler);
		}
	}
	
	private void activateService (IMainService service) {
		if (service != null) {
			SubscribingStatus.ProvisioningStatus status = 
					SubscribingStatus.get().getCurrentLocalStatus();
			// PROVISIONED means currently inactive, so true requests activation; any other status
			// requests deactivation.
			boolean activate = 
					SubscribingStatus.ProvisioningStatus.PROVISIONED == status;
			
			// A RemoteException is only logged, in debug builds, and the ongoing-change flag after
			// the try is set either way.
			try {
				service.changeActivationStatus(null, activate);
				// display confirmation message	
				ToastManager
						.getInstance()
						.shortToast(
								this,
								activate ? R.string.settings_toast_activation_request_sent
										: R.string.settings_toast_deactivation_request_sent);
				
			} catch (RemoteException e) {
				if (Application.DEBUG)
					Log.d(TAG, 
							"Service::changeActivationStatus - remote exception:\n" + 
							e.getMessage());
			}
			
			// set activation/deactivation process on going status to true			
			VVMApplication.getConfiguration().setActivationChangeOngoingStatus(true);
		}
	}
	
	protected void sendResuestActivation() {
		new SendServiceConnection().execute();
	}

	/**
	 * Registers only the https scheme on port 443, using the default SSL socket factory with the
	 * browser-compatible hostname verifier. Requests use HTTP 1.1, an ISO-8859-1 content charset
	 * and expect-continue, over a thread-safe connection manager.
	 */
	public static HttpClient createHttpClient() {
		final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		@SuppressWarnings("deprecation")
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("https", sslSocketFactory, 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);

		return new DefaultHttpClient(conMgr, params);
	}

	/**
	 * Runs the activation toggle off the UI thread; the status code comes back as a string, with
	 * -1 meaning no response was received.
	 */
	private class SendServiceConnection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			int result = -1;
			HttpClient httpclient = createHttpClient();
			HttpPost httppost = null;

			// The endpoint is chosen by number pattern, Mayotte first; these checks also store the
			// stripped number in realPhoneNumberUser, which becomes the "from" value.
			if (isMayotteNumber(realPhoneNumberUser)) {
				httppost = new HttpPost(VVMApplication.getServiceConfiguration()
						.getParameter("vvg_address_ip_mayotte"));
			} else if (isReunionNumber(realPhoneNumberUser)) {
				httppost = new HttpPost(VVMApplication.getServiceConfiguration()
						.getParameter("vvg_address_ip_reunion"));
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			SubscribingStatus.ProvisioningStatus status = SubscribingStatus
					.get().getCurrentLocalStatus();
			// Example: status PROVISIONED sends key "Activate"; READY sends "Deactivate".
			currentStatusServiceVvvm = SubscribingStatus.ProvisioningStatus.PROVISIONED == status;
			nameValuePairs.add(new BasicNameValuePair("from",
					realPhoneNumberUser));
			Log.d(TAG,
					"current status before sending Request activation/desactivate service from Preferences :"
							+ currentStatusServiceVvvm);
			if (currentStatusServiceVvvm) {
				Log.d(TAG,
						"Request to activate VVMC  from Preferences View: phone number ="
								+ realPhoneNumberUser);
				nameValuePairs.add(new BasicNameValuePair("key", "Activate"));
			} else {
				Log.d(TAG,
						"Request to deactivate VVMC  from Preferences View: phone number ="
								+ realPhoneNumberUser);
				nameValuePairs.add(new BasicNameValuePair("key", "Deactivate"));
			}
			// The form carries three fields: from, key and a fixed text value.
			nameValuePairs.add(new BasicNameValuePair("text", "examplevendor"));
			// Any exception while building the entity or executing the request is logged and
			// leaves result at -1.
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				result = response.getStatusLine().getStatusCode();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "exception to send request :" + e.getMessage());
			}
			return result + "";
		}

		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "result activation response " + result);
			// Only 200 changes anything; -1 or any other code leaves status and screen as they
			// were, with no toast.
			int statusCode = Integer.parseInt(result);
			if (statusCode == 200) {
				// set activation/deactivation process on going status to true
				VVMApplication.getConfiguration().setActivationChangeOngoingStatus(true);
				// A successful deactivation sets PROVISIONED and the entry offers activation
				// again, while a successful activation sets READY and offers deactivation,
				// matching the mapping in populatePreferences.
				if (!currentStatusServiceVvvm) {
					// change activation status in local and display a
					// confirmation message
					Log.d(TAG, "request of destactivate service is ok");
					SubscribingStatus.get().setCurrentStatus(
							SubscribingStatus.ProvisioningStatus.PROVISIONED);
					serviceActivationPref
							.setTitle(R.string.settings_activate_service_title);
					serviceActivationPref
							.setSummary(R.string.settings_activate_service_summary);
				} else {
					// change activation status in local and display a
					// confirmation message
					Log.d(TAG, "request of activate service is ok");
					SubscribingStatus.get().setCurrentStatus(
							SubscribingStatus.ProvisioningStatus.READY);
					serviceActivationPref
							.setTitle(R.string.settings_deactivate_service_title);
					serviceActivationPref
							.setSummary(R.string.settings_deactivate_service_summary);
				}
				ToastManager
						.getInstance()
						.shortToast(
								getApplicationContext(),
								currentStatusServiceVvvm ? R.string.settings_toast_activation_request_sent
										: R.string.settings_toast_deactivation_request_sent);
			}
		}
	}

	/**
	 * Strips "-", "(" and ")" and then searches for the Mayotte pattern, e.g. "(0639)12-34-56"
	 * becomes "0639123456" and matches. It overwrites realPhoneNumberUser and isMayotte as a side
	 * effect.
	 */
	private boolean isMayotteNumber(String numberUser) {
		Pattern r = null;
		Matcher matcher = null;
		realPhoneNumberUser = numberUser.replace("-", "");
		realPhoneNumberUser = realPhoneNumberUser.replace("(", "");
		realPhoneNumberUser = realPhoneNumberUser.replace(")", "");
		r = Pattern.compile(mRegularExpressionMayotte);
		matcher = r.matcher(realPhoneNumberUser);
		isMayotte = matcher.find();
		return isMayotte;
	}

	/**
	 * Same stripping for the Reunion pattern, e.g. "069-1234567" becomes "0691234567". Because
	 * find() is used, the pattern may sit anywhere in the string, so a prefix before it does not
	 * stop a match.
	 */
	private boolean isReunionNumber(String numberUser) {
		Pattern r = null;
		Matcher matcher = null;
		realPhoneNumberUser = numberUser.replace("-", "");
		realPhoneNumberUser = realPhoneNumberUser.replace("(", "");
		realPhoneNumberUser = realPhoneNumberUser.replace(")", "");
		r = Pattern.compile(mRegularExpressionReunion);
		matcher = r.matcher(realPhoneNumberUser);
		isReunion = matcher.find();
		return isReunion;
	}

}
