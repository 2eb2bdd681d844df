package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number utilities class.
 * <p>
 * Uses internally the {@code PhoneNumberUtil} class from the "libphonenumber"
 * library, resolving numbers against the region of the SIM card.
 */
public final class PhoneNumberUtil {

	private static String TAG = "VVMC: PhoneNumberUtil";

	/**
	 * The region fields are filled once by the static initializer at the bottom of this class,
	 * before any method runs.
	 */
	private static String REGION_ISO_CODE = "";
	private static int REGION_INT_CODE = 0;
	private static String SIM_MSISDN = "";

	public static String getSimMsisdn() {
		return SIM_MSISDN;
	}

	/**
	 * Returns true if the number can be parsed in the SIM region and is a valid number.
	 */
	public static boolean isValidPhoneNumber(String phoneNumber) {
		boolean isValid = false;
		if (!TextUtils.isEmpty(phoneNumber)) {
			Phonenumber.PhoneNumber number = getPhoneNumber(phoneNumber);
			if (number != null) {
				com.google.i18n.phonenumbers.PhoneNumberUtil phoneNumberUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
						.getInstance();
				isValid = phoneNumberUtil.isValidNumber(number);
			}
		}
		return isValid;
	}

	/**
	 * Formats the input phone number to the E164 format
	 * "[+ Country code][area code][Phone number]".<br>
	 * Invalid numbers are returned unchanged, empty ones as null.
	 **/
	public static String getFormatedPhoneNumberWithPrefix(String phoneNumber) {
		return formatPhoneNumber(phoneNumber, PhoneNumberFormat.E164);
	}

	public static String getFormatedPhoneNumberWithoutPrefix(String phoneNumber) {
		String formatedWithPrefix = getFormatedPhoneNumberWithPrefix(phoneNumber);
		boolean hasPrefix = formatedWithPrefix != null && formatedWithPrefix.startsWith("+");
		if (hasPrefix) {
			formatedWithPrefix = formatedWithPrefix.substring(1);
		}
		// The country code is stripped as a text prefix after the '+'. For example, with
		// REGION_INT_CODE 33, "+33172328600" becomes "33172328600", then "172328600". A number
		// returned unchanged has no '+' and keeps its digits.
		String strRegionCode = String.valueOf(REGION_INT_CODE);
		if (hasPrefix && formatedWithPrefix.startsWith(strRegionCode)) {
			formatedWithPrefix = formatedWithPrefix.substring(strRegionCode.length());
		}
		return formatedWithPrefix;
	}

	/**
	 * Returns the phone number in a format to be displayed.
	 * <ol>
	 * <li>If number is in the SIM region: return the "national" format</li>
	 * <li>If number is outside the SIM region: return the "international" format</li>
	 * </ol>
	 * @param phoneNumber phone number to format
	 * @return the formatted number
	 */
	public static String getDisplayFormatedPhoneNumber(String phoneNumber) {
		String displayNumber = getFormatedPhoneNumberWithPrefix(phoneNumber);
		// A number counts as local when its E.164 form starts with the SIM's calling code. For
		// example, with code 33, "+33172328600" is shown in the national format and other
		// countries in the international format.
		String countryCodeWithPlus = "+" + String.valueOf(REGION_INT_CODE);
		// Null input stays null and invalid input stays unchanged, because formatPhoneNumber
		// returns both as given.
		if (displayNumber != null && displayNumber.startsWith(countryCodeWithPlus)) {
			// Re-parsing the E.164 string is not tied to the SIM region, because the leading '+'
			// carries its own country code.
			displayNumber = formatPhoneNumber(displayNumber, PhoneNumberFormat.NATIONAL);
		} else {
			displayNumber = formatPhoneNumber(displayNumber, PhoneNumberFormat.INTERNATIONAL);
		}
		return displayNumber;
	}

	private static Phonenumber.PhoneNumber getPhoneNumber(String phoneNumber) {
		Phonenumber.PhoneNumber number = null;
		try {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneNumberUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
					.getInstance();
			// Numbers without a leading '+' are read as national numbers of the SIM region.
			// Numbers with '+' use their own country code.
			number = phoneNumberUtil.parse(phoneNumber, REGION_ISO_CODE);
		} catch (NumberParseException e) {
			// Unparseable number: null is returned
		}
		return number;
	}

	private static String formatPhoneNumber(String phoneNumber, PhoneNumberFormat phoneNumberFormat) {
		String formatedPhoneNumber = phoneNumber;
		// Null and empty input both give null.
		if (TextUtils.isEmpty(phoneNumber)) {
			formatedPhoneNumber = null;
		} else {
			// Validation parses the number once, and formatting parses it a second time. A number
			// that fails either step is returned as given.
			if (isValidPhoneNumber(phoneNumber)) {
				Phonenumber.PhoneNumber number = getPhoneNumber(phoneNumber);
				if (number != null) {
					com.google.i18n.phonenumbers.PhoneNumberUtil phoneNumberUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
							.getInstance();
					formatedPhoneNumber = phoneNumberUtil.format(number, phoneNumberFormat);
				}
			} else {
				// Invalid numbers are kept as they are
				formatedPhoneNumber = phoneNumber;
			}
		}
		return formatedPhoneNumber;
	}

	/**
	 * Methods to help / tests.
	 */
	public static void setup() {
		// Debug helper that prints results to standard output. The values depend on the SIM region
		// of the device.
		System.out.println("invalid1------------- " + isValidPhoneNumber("123"));
		System.out.println("invalid2------------- " + isValidPhoneNumber("13800138000"));
		System.out.println("invalid3------------- " + isValidPhoneNumber("138 0013 8000"));
		System.out.println("invalid4------------- " + isValidPhoneNumber("+8613800138000"));
		System.out.println("invalid5------------- " + isValidPhoneNumber("8613800138000"));

		System.out.println("format1------------- " + getFormatedPhoneNumberWithPrefix("123"));
		System.out.println("format2------------- " + getFormatedPhoneNumberWithPrefix("13800138000"));
		System.out.println("format3------------- " + getFormatedPhoneNumberWithPrefix("138 0013 8000"));
		System.out.println("format4------------- " + getFormatedPhoneNumberWithPrefix("+8613800138000"));
		System.out.println("format5------------- " + getFormatedPhoneNumberWithPrefix("8613800138000"));

		System.out.println("display1------------- " + getDisplayFormatedPhoneNumber("123"));
		System.out.println("display2------------- " + getDisplayFormatedPhoneNumber("13800138000"));
		System.out.println("display3------------- " + getDisplayFormatedPhoneNumber("138 0013 8000"));
		System.out.println("display4------------- " + getDisplayFormatedPhoneNumber("+8613800138000"));
		System.out.println("display5------------- " + getDisplayFormatedPhoneNumber("8613800138000"));

		System.out.println("display2------------- " + getDisplayFormatedPhoneNumber("1062503000"));
		System.out.println("display3------------- " + getDisplayFormatedPhoneNumber("10 62503000"));
		System.out.println("display4------------- " + getDisplayFormatedPhoneNumber("(010) 62503000"));
		System.out.println("display5------------- " + getDisplayFormatedPhoneNumber("+86-10-62503000"));
		System.out.println("display5------------- " + getDisplayFormatedPhoneNumber("62503000"));
		System.out.println("display5------------- " + getSimMsisdn());
		System.out.println("display5------------- " + REGION_ISO_CODE);

		System.out.println("display2------------- " + getDisplayFormatedPhoneNumber("+33172328600"));
		System.out.println("display3------------- " + getDisplayFormatedPhoneNumber("+41446681800"));
		System.out.println("display4------------- " + getDisplayFormatedPhoneNumber("+12023282516"));
		System.out.println("display5------------- " + getDisplayFormatedPhoneNumber("+40210123456"));

		System.out.println("reverse1------------- " + getFormatedPhoneNumberWithoutPrefix("123"));
		System.out.println("reverse2------------- " + getFormatedPhoneNumberWithoutPrefix("13800138000"));
		System.out.println("reverse3------------- " + getFormatedPhoneNumberWithoutPrefix("138 0013 8000"));
		System.out.println("reverse4------------- " + getFormatedPhoneNumberWithoutPrefix("+8613800138000"));
		System.out.println("reverse5------------- " + getFormatedPhoneNumberWithoutPrefix("8613800138000"));
	}

	static {
		// Runs on the first use of the class, so VVMApplication must already provide a context at
		// that point.
		TelephonyManager telephonyManager = (TelephonyManager) (VVMApplication.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE));
		// Region codes are upper case, and Locale.US keeps the case mapping independent of the
		// device language.
		REGION_ISO_CODE = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
		REGION_INT_CODE = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance()
				.getCountryCodeForRegion(REGION_ISO_CODE);

		String msisdn = telephonyManager.getLine1Number();

		// SIM_MSISDN stays "" when the line number is missing or invalid. Otherwise it holds the
		// E.164 form.
		if (msisdn == null || !(isValidPhoneNumber(msisdn))) {
			Log.v(TAG, "getLine1Number : invalid phone number value ('" + msisdn + "')");
		} else {
			SIM_MSISDN = formatPhoneNumber(msisdn, PhoneNumberFormat.E164);
			Log.v(TAG, "getLine1Number : phone number value OK ('" + msisdn + "')");
		}
	}
}
