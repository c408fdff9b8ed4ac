package com.solvirel.utilities;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.solvirel.consent.core.ConsentStorage;

public class Utilities {

    /**
     * The mobile network's country ISO code, or "" when there is none.
     */
    public static String getCountryCode(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getNetworkCountryIso();
        return country != null ? country : "";
    }

    /**
     * The saved overall consent as "1" or "0", null when none is saved.
     */
    public static String getConsentString(Context ctx) {
        Boolean consent = ConsentStorage.getConsent(ctx);
        return consent == null ? null : consent ? "1" : "0";
    }

    public static Boolean[] getConsentValues(Context ctx) {
        return ConsentStorage.getConsentValues(ctx);
    }
}
