package com.solvirel.consent.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.events.EventManager;
import com.solvirel.internal.location.LocationPermissions;
import com.solvirel.upload.ConsentPoster;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists consent state in one private SharedPreferences file. It holds the overall "ACCEPT" or
 * "REFUSE" value, a JSON array of per-purpose values in advertising then analytics order, the GDPR
 * flag, a first-launch flag, the two keys and a string set of JSON history entries. saveConsent is
 * the main write path: it stores both forms of the value, appends a history entry, then logs and
 * notifies the listener held by SolviRelConsent, which reads the values back through
 * getConsentBuilder. handleFirstLaunch adds an entry without a consent on the first run.
 */
public class ConsentStorage {

    private static final String SETTINGS_PREFS_NAME = "com.solvirel.consent_banner.settings";
    private static final String VALUES_KEY = "solvirel_consent_values";
    private static final String VALUE_KEY = "solvirel_consent_value";
    private static final String LIST_KEY = "solvirel_consent_list_updated";
    private static final String GDPR_KEY = "solvirel_subject_to_gdpr_value";

    private static final String FIRST_TIME_KEY = "solvirel_first_time";
    private static final String API_KEY_PREF = "solvirel_key";
    private static final String SECRET_KEY_PREF = "solvirel_secret_key";

    private static String apiKey = "";
    private static String secretKey = "";

    public static JSONArray getConsentList(Context ctx) {
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

        // Entries are stored as JSON strings in a set, so their order is not kept and identical
        // entries collapse into one.
        Set<String> set = prefs.getStringSet(LIST_KEY, new HashSet<String>());

        JSONArray array = new JSONArray();
        // The try wraps the whole loop, so the first malformed entry stops parsing and only the
        // entries read before it are returned.
        try {
            for (String s: set) {
                array.put(new JSONObject(s));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    private static void appendConsentEntry(Context ctx, Boolean userConsentsAll, Boolean... consents) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(
                SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

        // The set is copied because the set returned by getStringSet must not be modified in
        // place; editing it directly is not reliably persisted.
        Set<String> set = new HashSet<>(prefs.getStringSet(LIST_KEY, new HashSet<String>()));

        JSONObject consent = new JSONObject();

        try {
            // The timestamp is in whole seconds, so 5,250 ms becomes 5.
            consent.put("timestamp", System.currentTimeMillis() / 1000);
            // A null overall value, as passed by handleFirstLaunch, makes put drop the "accepted"
            // key, so that entry has none.
            consent.put("accepted", userConsentsAll == null ? null : userConsentsAll ? "1" : "0");
            consent.put("location_permission", LocationPermissions.isLocationPermissionGranted(ctx));
            consent.put("location_enabled", LocationPermissions.isLocationEnabled(ctx));

            JSONObject consentValues = new JSONObject();

            // Purpose values are written only when there are exactly two entries, and a null entry
            // leaves its key out. For example, [true, null] gives {"advertising":"1"}, and the
            // first-launch call with no entries gives an empty object.
            if (consents.length == 2) {
                if (consents[0] != null) {
                    consentValues.put("advertising", consents[0] ? "1" : "0");
                }

                if (consents[1] != null) {
                    consentValues.put("analytics", consents[1] ? "1" : "0");
                }
            }

            consent.put("consents", consentValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        set.add(consent.toString());

        // commit writes synchronously, unlike the apply calls elsewhere, so the history entry is
        // on disk before saveConsent goes on to log and notify.
        prefs.edit().putStringSet(LIST_KEY, set).commit();
    }

    public static void setApiKey(Context ctx, String value) {
        apiKey = value;
        ctx = ctx.getApplicationContext();

        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(API_KEY_PREF, value).apply();
    }

    public static void setSubjectToGdpr(Context ctx, boolean isGdpr) {
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(GDPR_KEY, isGdpr).apply();
    }

    /**
     * Writes the overall value, then the purpose array, then a history entry, and only then logs
     * the event and tells the change listener.
     */
    public static void saveConsent(Context ctx, boolean value, Boolean... consents) {
        saveConsentValue(ctx, value);
        saveConsentValues(ctx, consents);
        appendConsentEntry(ctx, value, consents);
        EventManager.logEvent(ctx, "sdk_set_consent");
        // The listener is called last so that getConsentBuilder reads the values just written; if
        // the stored array is empty, the builder has both purposes null.
        if (SolviRelConsent.getOnConsentChangeListener() != null)
            SolviRelConsent.getOnConsentChangeListener().onConsentChange(SolviRelConsent.getConsentBuilder(ctx));
    }

    public static void saveConsentValues(Context ctx, Boolean[] values) {
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

        JSONArray array = new JSONArray();

        for (Boolean v: values) {
            // Null entries are kept at their index, and getConsentValues restores them as null
            // rather than false.
            array.put(v);
        }

        prefs.edit().putString(VALUES_KEY, array.toString()).apply();
    }

    public static void clearConsentList(Context ctx) {
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

        prefs.edit().putStringSet(LIST_KEY, new HashSet<String>()).apply();
    }

    public static void setSecretKey(Context ctx, String value) {
        secretKey = value;
        ctx = ctx.getApplicationContext();

        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(SECRET_KEY_PREF, value).apply();
    }

    private static void saveConsentValue(Context ctx, boolean value) {
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        String sValue = value ? "ACCEPT" : "REFUSE";
        prefs.edit().putString(VALUE_KEY, sValue).apply();
    }

    public static Boolean getConsent(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(
                SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        String consentValue = prefs.getString(VALUE_KEY, null);

        // Any stored string other than "ACCEPT" reads as false, and no stored value reads as null,
        // meaning no choice has been made yet.
        return consentValue != null ? consentValue.contentEquals("ACCEPT") : null;
    }

    private static void setFirstTime(Context ctx, boolean isFirstTime) {
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(FIRST_TIME_KEY, isFirstTime).apply();
    }

    public static Boolean[] getConsentValues(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        // The "[]" default makes a first read return an empty array rather than null.
        String s = prefs.getString(VALUES_KEY, "[]");

        Boolean[] v = new Boolean[0];

        try {
            JSONArray array = new JSONArray(s);
            v = new Boolean[array.length()];
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    v[i] = array.getBoolean(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    public static boolean isSubjectToGdpr(Context ctx) {
        ctx = ctx.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(GDPR_KEY, false);
    }

    public static void handleFirstLaunch(Context ctx) {
        // FIRST_TIME_KEY defaults to true, so this block runs on the first call and, once the flag
        // is written as false, never again.
        if (isFirstTime(ctx)) {
            EventManager.logEvent(ctx, "sdk_first_launch");
            // The launch entry is appended before the flag is cleared and before the background
            // upload starts.
            appendConsentEntry(ctx, null);
            setFirstTime(ctx, false);
            ConsentPoster.getInstance().sendConsentsInBackground(ctx);
        }
    }

    public static String getApiKey(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        // A stored key wins; the static value set by setApiKey is used only when nothing has been
        // stored.
        return prefs.getString(API_KEY_PREF, apiKey);
    }

    public static String getSecretKey(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SECRET_KEY_PREF, secretKey);
    }

    private static boolean isFirstTime(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(
                SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(FIRST_TIME_KEY, true);
    }
}
