/*
 * Collects a phone number, checks it, and sends an activation request over HTTPS, then returns a
 * result code to the calling activity. onCreate loads the layout, and initViews wires the buttons.
 * The validate listener runs its checks in order (SIM, empty input, region pattern, network) and
 * starts SendServiceConnection only when all of them pass. The region checks store the cleaned
 * number in realPhoneNumber and set isMayotte or isReunion, which the background task reads to
 * pick the gateway address and fill the form. onPostExecute finishes with success only on HTTP
 * 200, while cancel and back finish with the failure code.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.cyvitec.vvmclient.android.R;
import com.dormeren.common.android.tools.NetworkStatus;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.status.PhoneStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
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

@SuppressLint("NewApi")
public class NUTSmsActivity extends Activity {
	/**********************************************************************
	 * Private Members
	 **********************************************************************/
	private Button wizard_cancel;
	private WebView wvNutSms;
	private Button wizard_validate;
	AlertDialog mErrorDialog;
	private EditText mNumberUserEditText;
	//Regular expression to identify the phone number of the mayotte
	private String mRegularExpressionMayotte ="0639[0-9]{6}";
	//Regular expression to identify the phone number of the reunion
	private String mRegularExpressionReunion ="069[0-9]{7}";
	private final String TAG = Application.getApplicationTag() + "-" + NUTSmsActivity.class.getName();
	
	private SubscribingStatus.ProvisioningStatus mStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
	/**
	 * Number with '-', '(' and ')' removed, written by both region checks and sent as the from
	 * field; e.g. "(0639)12-34-56" becomes "0639123456".
	 */
	private String realPhoneNumber= "";
	/**
	 * Set by the most recent region check and read on the background thread to choose the gateway,
	 * where isMayotte is tested before isReunion.
	 */
	private boolean isMayotte = false;
	private boolean isReunion = false ;

	/**********************************************************************
	 * Lifecycle Methods
	 **********************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nut_sms);
		mStatus = SubscribingStatus.get().getCurrentStatus();
		initViews();
	}
	//to initialize the components of the view
		private void initViews(){
			wizard_cancel = (Button)findViewById(R.id.wizard_cancel);
			wvNutSms = (WebView) findViewById(R.id.wvNutSms);
			//Loads the bundled HTML page of this screen
			wvNutSms.loadUrl("file:///android_asset/nut_sms.html");
			wizard_validate = (Button)findViewById(R.id.wizard_validate);
			mNumberUserEditText = (EditText) findViewById(R.id.number_user_edit_text);
			/* action of cancel button onClick */
			wizard_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The failure code tells the caller that no activation request succeeded on
					// this screen.
					setResult(BootStrap.REQESUT_ACTIVATION_SMS_FAILED);
					NUTSmsActivity.this.finish();
				}
			});
			/***To set the functionality of the validate button**/
			wizard_validate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					// Only the first failing check shows a dialog, so the request starts only
					// after every check has passed.
					if (!PhoneStatus.isSimPresent()) {
						showAlertDialog(R.string.bootstrap_timeout_no_sim_error_dialog_msg);
					}
					//No number to be sent
					else if (mNumberUserEditText.getText().toString().equals("")) {
						showAlertDialog(R.string.nut_sms_number_usr_wrong_empty);
					}
					//Number of region Hors-MayotteReunion to be sent
					else if (!isMayotteNumber(mNumberUserEditText.getText()
							.toString()) && !isReunionNumber(mNumberUserEditText.getText()
							.toString())) {
						// isMayotteNumber runs first, and isReunionNumber runs only when it fails,
						// so after a Mayotte match isReunion keeps its earlier value; a number
						// matching neither pattern reuses the empty-number message.
						showAlertDialog(R.string.nut_sms_number_usr_wrong_empty);
					} else if (!NetworkStatus.get().isConnected()) {
						showAlertDialog(R.string.bootstrap_no_network_error_dialog_text);
					} else {
						// Reached only after the checks above have set realPhoneNumber and the
						// region flags.
						sendResuestActivation();
					}
				}
			});

		}
		
		/**Shows an error dialog with the given message**/
		private void showAlertDialog(final int idMessage) {
			// Each call builds a new dialog; the confirm listener is empty, so pressing it only
			// dismisses the dialog and the user stays on this screen.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			// set title
			alertDialogBuilder
					.setTitle(R.string.nut_sms_error_dialog_title);
			// set dialog
			alertDialogBuilder
					.setMessage(
							getResources().getString(idMessage))
					.setPositiveButton(
							R.string.nut_sms_error_dialog_confirm_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
		}
		
		/* For send the numberUser to the Activation Gateway */
		protected void sendResuestActivation() {
			// Runs the POST off the main thread; each click starts a separate task.
			new SendServiceConnection().execute();
		}
		/* for send request response to the server Activation Gateway */
		private class SendServiceConnection extends AsyncTask<String, Void, String> {
		/**
		 * Nothing is prepared and no progress is shown while the request runs.
		 */
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpclient = createHttpClient();
			String uri = "";
			HttpPost httppost = null;
						//To send request in Mayotte 
			if (isMayotte) {
				// Gateway addresses are looked up by key in the service configuration; the Mayotte
				// key is used whenever isMayotte is set.
				uri = VVMApplication.getServiceConfiguration().getParameter("vvg_address_ip_mayotte");
				httppost = new HttpPost(uri);
						//To send request in Reunion
			} else if (isReunion) {
				uri = VVMApplication.getServiceConfiguration().getParameter("vvg_address_ip_reunion");
				httppost = new HttpPost(uri);
			}
			httppost = new HttpPost(uri);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Log.d(TAG, "Params of http request : phone number ="
					+ realPhoneNumber + " uri =" + uri);
			// Form body of three fields: the cleaned number as from plus fixed key and text
			// values, URL-encoded by UrlEncodedFormEntity.
			nameValuePairs.add(new BasicNameValuePair("from", realPhoneNumber ));
			nameValuePairs.add(new BasicNameValuePair("key", "Activate" ));
			nameValuePairs.add(new BasicNameValuePair("text", "ExampleCorp" ));
			// Stays -1 when encoding or execution throws, e.g. with no route to the host, so
			// onPostExecute treats it as a failure.
			int result =-1 ;
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				//To get the result response from the server 
				result =response.getStatusLine().getStatusCode();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "exception to send request :" + e.getMessage());
			}

			// Returned as text and parsed back in onPostExecute, so "-1" or any status other than
			// 200 ends as a failure.
			return result + "";
		}

		/*To get the result response and close this screen on success */
		protected void onPostExecute(String result) {
			Log.i(TAG, "result activation response " + result);
			// Only exactly 200 counts as success; e.g. 201 or 500 shows the network error dialog
			// and keeps the screen open.
			if (Integer.parseInt(result) == 200) {
				setResult(BootStrap.REQUEST_ACTIVATION_SMS);
				NUTSmsActivity.this.finish();
			} else {
				Log.d(TAG, "problem of activation response");
				showAlertDialog(R.string.bootstrap_no_network_error_dialog_text);
			}
		}
	}
		
		/* Builds an HTTPS client that verifies the server host name */
		public static HttpClient createHttpClient() {
			// The cast is needed because setHostnameVerifier takes an X509HostnameVerifier, and
			// the library's browser-compatible verifier is one.
			HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			sslFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// Charset used for request bodies that carry no charset of their own.
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			// With expect-continue the client sends the headers and waits for the server's
			// go-ahead before sending the form body.
			HttpProtocolParams.setUseExpectContinue(params, true);
			SchemeRegistry schReg = new SchemeRegistry();
			// Only https on port 443 is registered, so a configured address with another scheme
			// makes execute throw, and the result stays -1.
			schReg.register(new Scheme("https", sslFactory, 443));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			return new DefaultHttpClient(conMgr, params);
		}
		
			
			/**check if the entred number is a Mayotte number or not**/
		private boolean isMayotteNumber(String numberUser) {
			// Only these three separators are removed; spaces or dots remain, so "0639 123456"
			// fails the pattern.
			realPhoneNumber=numberUser.replace("-","");
			realPhoneNumber=realPhoneNumber.replace("(","");
			realPhoneNumber = realPhoneNumber.replace(")","");
			// Create a Pattern object
			Pattern r = Pattern.compile(mRegularExpressionMayotte);
	            // Now create matcher object.
			Matcher m = r.matcher(realPhoneNumber);
			// matches() requires the whole string to fit, so "0639123456" (ten digits) passes,
			// while a leading +262 or an eleventh digit fails.
			isMayotte=m.matches();
			return isMayotte;
		}
		/**check if the entred number is a Reunion number or not**/
		private boolean isReunionNumber(String numberUser)
		{
			// Repeats the cleaning so realPhoneNumber is set when this check decides; e.g.
			// "069-1234567" becomes "0691234567", which is 069 followed by seven digits.
			realPhoneNumber=numberUser.replace("-","");
			realPhoneNumber=realPhoneNumber.replace("(","");
			realPhoneNumber = realPhoneNumber.replace(")","");
			// Create a Pattern object
			Pattern r = Pattern.compile(mRegularExpressionReunion);
			// Now create matcher object.
			Matcher m = r.matcher(realPhoneNumber);
			isReunion=m.matches();
			return isReunion;
		}
		
		/***Back cancels the activation like the cancel button**/
		@Override
		public void onBackPressed() {
			// Gives the same failure result as the cancel button, so the caller cannot tell back
			// from cancel.
			setResult(BootStrap.REQESUT_ACTIVATION_SMS_FAILED);
			NUTSmsActivity.this.finish();
		}

}
