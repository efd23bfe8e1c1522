package com.teltator.cleaner.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The user's country as an upper-case ISO code: from the SIM, else the network, else the locale.
 */
public class CountryUtils {

    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // The network country is unreliable on CDMA networks.
                country = tm.getNetworkCountryIso();
            }
            if (!TextUtils.isEmpty(country)) {
                return country.toUpperCase(Locale.US);
            }
        }
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }
}
