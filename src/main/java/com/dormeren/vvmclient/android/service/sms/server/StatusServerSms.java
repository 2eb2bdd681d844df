/*
 * Parses a STATUS server SMS into provisioning settings. The constructor takes the text after the
 * second colon, splits it into semicolon-separated key=value pairs and looks up each key in a
 * fixed table. The switch then stores each value in a field, and the getters only read those
 * fields. A key absent from the message leaves its field at the default of null or zero.
 */
package com.dormeren.vvmclient.android.service.sms.server;

import android.util.Log;

import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatusServerSms extends ServerSms {

	private static final long serialVersionUID = 6560093162411974887L;

	private static final String TAG = VVMApplication.getApplicationTag()
			+ "-StatusServerSmsHandling";

	/**
	 * Stays null when no st pair arrives or every st value is outside N, R, P, U and B.
	 */
	private SubscribingStatus.ProvisioningStatus status;
	/**
	 * Defaults to 0, so isSuccessful also reports true when rc is missing or fails to parse.
	 */
	private int return_code;
	private String imap_server;
	private String destination_number;
	private int imap_port;
	private String imap_username;
	private String imap_pw;
	private int max_greeting_length;
	private int max_vs_length;
	private int min_tui_pw_length;
	private int max_tui_pw_length;
	private String vtc;
	private String vt;

	private enum StatusParameter {
		st, rc, srv, tui, dn, ipt, spt, u, pw, lang, g_len, vs_len, pw_len, smtp_u, smtp_pw, vtc, vt
	}

	/**
	 * Built once per class load and shared by all instances; the unmodifiable wrapper stops writes
	 * through this reference.
	 */
	private static Map<String, StatusParameter> sStatusParameters;
	static {
		Map<String, StatusParameter> mStatusParameters = new HashMap<String, StatusParameter>();
		mStatusParameters.put("st", StatusParameter.st);
		mStatusParameters.put("rc", StatusParameter.rc);
		mStatusParameters.put("srv", StatusParameter.srv);
		mStatusParameters.put("tui", StatusParameter.tui);
		mStatusParameters.put("dn", StatusParameter.dn);
		mStatusParameters.put("ipt", StatusParameter.ipt);
		mStatusParameters.put("spt", StatusParameter.spt);
		mStatusParameters.put("u", StatusParameter.u);
		mStatusParameters.put("pw", StatusParameter.pw);
		mStatusParameters.put("lang", StatusParameter.lang);
		mStatusParameters.put("g_len", StatusParameter.g_len);
		mStatusParameters.put("vs_len", StatusParameter.vs_len);
		mStatusParameters.put("pw_len", StatusParameter.pw_len);
		mStatusParameters.put("smtp_u", StatusParameter.smtp_u);
		mStatusParameters.put("smtp_pw", StatusParameter.smtp_pw);
		mStatusParameters.put("vtc", StatusParameter.vtc);
		mStatusParameters.put("vt", StatusParameter.vt);
		sStatusParameters = Collections.unmodifiableMap(mStatusParameters);
	}

	public StatusServerSms(final String incoming_sms) {
		super(incoming_sms);

		// Same three-field split as createSMS. The guard covers direct construction with a short
		// string, which then leaves every field at its default.
		String mParameters[] = incoming_sms.split(":", 3);
		if (mParameters.length < 3)
			return;
		// Empty segments such as the middle of "a=1;;b=2" become "" and are skipped below because
		// they contain no "=".
		String incoming_params[] = mParameters[2].split(";");

		for (int i = 0; i < incoming_params.length; i++) {
			// Only the first "=" separates key from value, so "pw=a=b" stores "a=b".
			String keyvalue[] = incoming_params[i].split("=", 2);

			// Pairs are applied in order, so a repeated key overwrites the value from an earlier
			// pair.
			if ((keyvalue.length == 2)
					&& sStatusParameters.containsKey(keyvalue[0]))

				switch (sStatusParameters.get(keyvalue[0])) {
				case st:
					if (keyvalue[1].equals("N"))
						status = SubscribingStatus.ProvisioningStatus.NEW;
					else if (keyvalue[1].equals("R"))
						status = SubscribingStatus.ProvisioningStatus.READY;
					else if (keyvalue[1].equals("P"))
						status = SubscribingStatus.ProvisioningStatus.PROVISIONED;
					else if (keyvalue[1].equals("U"))
						status = SubscribingStatus.ProvisioningStatus.UNKNOWN;
					else if (keyvalue[1].equals("B"))
						status = SubscribingStatus.ProvisioningStatus.BLOCKED;
					else
						Log.i(TAG,
								"Unknown provisioning state: " + keyvalue[1]);

					// Logged for every st value, including ones that left status unchanged above.
					Log.i(TAG, "Update provisioning state: " + keyvalue[1]);
					break;
				case rc:
					try {
						// A non-numeric value only logs and keeps the previous value, which is 0
						// unless an earlier rc pair set it.
						return_code = Integer.parseInt(keyvalue[1]);
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage());
					}
					break;
				case srv:
					imap_server = keyvalue[1];
					break;
				case dn:
					destination_number = keyvalue[1];
					break;
				case ipt:
					try {
						imap_port = Integer.parseInt(keyvalue[1]);
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage());
					}
					break;
				case u:
					imap_username = keyvalue[1];
					break;
				case pw:
					imap_pw = keyvalue[1];
					break;
				case g_len:
					try {
						max_greeting_length = Integer.parseInt(keyvalue[1]);
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage());
					}
					break;
				case vs_len:
					try {
						max_vs_length = Integer.parseInt(keyvalue[1]);
					} catch (NumberFormatException e) {
						Log.e(TAG, e.getMessage());
					}
					break;
				case pw_len:
					// "4-8" sets min 4 and max 8. A value without "-" sets neither. If "4-x" is
					// given, min becomes 4 before the second parse fails, so max keeps its old
					// value.
					String len[] = keyvalue[1].split("-", 2);
					if (len.length == 2)
						try {
							min_tui_pw_length = Integer.parseInt(len[0]);
							max_tui_pw_length = Integer.parseInt(len[1]);
						} catch (NumberFormatException e) {
							Log.e(TAG, e.getMessage());
						}
					break;
				case vtc:
					vtc = keyvalue[1];
					break;
				case vt:
					vt = keyvalue[1];
					break;
				// tui, spt, lang, smtp_u and smtp_pw are in the table but reach this branch, so
				// their values are dropped.
				default:
					break;
				}

		}
	}

	public SubscribingStatus.ProvisioningStatus getStatus() {
		return status;
	}

	public int getReturnCode() {
		return return_code;
	}

	/**
	 * True exactly when the return code is zero, which includes the unset default.
	 */
	public boolean isSuccessful() {
		if (return_code == 0)
			return true;
		else
			return false;
	}

	public String getImapServer() {
		return imap_server;
	}

	public String getImapUsername() {
		return imap_username;
	}

	public String getImapPW() {
		return imap_pw;
	}

	public int getImapPort() {
		return imap_port;
	}

	public String getDestinationNumber() {
		return destination_number;
	}

	public int getMaxGreetingLength() {
		return max_greeting_length;
	}

	public int getMaxVSLength() {
		return max_vs_length;
	}

	public int getMinTUIPWLength() {
		return min_tui_pw_length;
	}

	public int getMaxTUIPWLength() {
		return max_tui_pw_length;
	}

	public String getVtc() {
		return vtc;
	}

	public String getVt() {
		return vt;
	}

}
