/*
 * Gives the device's country code from the first of SIM, mobile network and default locale that
 * has a non-empty one.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public final class CountryUtils {

	/**
	 * The SIM's country code, else the network's, else the locale's.
	 */
	public static String getCountryCode(Context context) {
		// getSystemService may return no TelephonyManager, and then only the locale is asked.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (!TextUtils.isEmpty(tm.getSimCountryIso()))
				return tm.getSimCountryIso();
			if (!TextUtils.isEmpty(tm.getNetworkCountryIso()))
				return tm.getNetworkCountryIso();
		}
		// The telephony codes are lower case and the locale's code is upper case, so callers
		// comparing codes should ignore case.
		return Locale.getDefault().getCountry();
	}
}
