/*
 * Base for consent managers. Its state lives in static fields shared by all instances: the banner
 * dialog and one callback. Consent changes are routed to ConsentStorage. initialize works out GDPR
 * status from the mobile country and records the first launch. setConsents compares incoming
 * values with the stored array, and only on a difference saves them, posts them in the background
 * and reinitializes the SDK. The callback is created by the first instance built, so getCallback
 * returns null until a subclass has been constructed.
 */
package com.solvirel.consent.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.solvirel.SolviRel;
import com.solvirel.utilities.Utilities;
import com.solvirel.events.EventManager;
import com.solvirel.upload.ConsentPoster;

import java.util.Arrays;

/**
 * The wrapper class around consent center
 */
public abstract class ConsentManager {

    private static final String TAG = "GS-ConsentManager";
    private static Dialog dialog = null;
    protected final Context context;
    private static ConsentCallback callback;


    public ConsentManager(Context ctx) {
        final Context context = ctx.getApplicationContext();

        this.context = context;

        // The callback is built only once per process, so it keeps the application context of the
        // first instance, and later instances reuse it.
        if (callback == null) {
            callback = new ConsentCallback() {
                @Override
                public void onError(Exception e) {
                    dismissBanner();
                    Log.d(TAG, Log.getStackTraceString(e));
                }

                @Override
                public void onConsentsUpdated(boolean... consents) {
                    dismissBanner();
                    // The primitive values are boxed because setConsents takes a Boolean[], which
                    // is compared with the stored boxed array.
                    Boolean[] boxedArray = new Boolean[consents.length];
                    for (int i = 0; i < consents.length; i++)
                        boxedArray[i] = consents[i];

                    setConsents(context, boxedArray);
                }
            };
        }
    }

    public static void dismissBanner() {
        // Does nothing until setDialog has been given a dialog.
        if (dialog != null)
            dialog.dismiss();
    }

    public static ConsentCallback getCallback() {
        return callback;
    }

    protected static Boolean[] getConsents(Context ctx) {
        return ConsentStorage.getConsentValues(ctx);
    }

    protected static String getMobileCountry(Context ctx) {
        return Utilities.getCountryCode(ctx);
    }

    /**
     * Get the current user consent status
     *
     * Returns true if the user accepted, false if the user refused,
     * null if no consent was saved yet
     *
     * @param ctx
     *
     * @return Boolean
     */
    protected static Boolean getUserConsent(Context ctx) {
        return ConsentStorage.getConsent(ctx);
    }

    /**
     * Store whether the user is subject to GDPR, based on the mobile country, and handle the first launch
     *
     * @param ctx
     */
    public static void initialize(Context ctx) {
        String country = getMobileCountry(ctx);
        // An empty country code counts as subject to GDPR, just as "fr" does; because case is
        // ignored, "FR" also matches.
        boolean isGdpr = "fr".equalsIgnoreCase(country) || "".equalsIgnoreCase(country);

        Bundle args = new Bundle();
        args.putString("is_subject_to_gdpr", isGdpr ? "true" : "false");
        args.putString("mobile_country", country);
        EventManager.logThrottledEventWithParams(ctx, "sdk_consent_init ", args);

        ConsentStorage.setSubjectToGdpr(ctx, isGdpr);
        // The GDPR flag is stored before handleFirstLaunch, which appends the first history entry
        // and starts an upload.
        ConsentStorage.handleFirstLaunch(ctx);
    }

    protected static boolean isConsentChanged(Boolean[] currentConsent, Boolean[] consent) {
        // Arrays.equals compares element by element and treats two nulls as equal. A stored []
        // against a new [null, null] counts as changed because the lengths differ, while [true,
        // null] against [true, null] does not.
        return !Arrays.equals(consent, currentConsent);
    }

    protected static boolean isConsentGiven(Boolean ... consents) {
        // Returns true as soon as any entry is Boolean.TRUE, so [false, null] and an empty array
        // both give false.
        for (Boolean v : consents) {
            if (Boolean.TRUE.equals(v)) {
                return true;
            }
        }
        return false;
    }

    protected static Boolean isSubjectToGDPR(Context ctx) {
        return ConsentStorage.isSubjectToGdpr(ctx);
    }

    protected static void setConsents(Context ctx, Boolean[] consents) {
        ctx = ctx.getApplicationContext();

        Boolean[] currentConsent = ConsentStorage.getConsentValues(ctx);

        // When the values are unchanged, the save, event, upload and reinitialization are all
        // skipped, so repeating the same choice has no side effects.
        if (isConsentChanged(currentConsent, consents)) {
            EventManager.logEvent(ctx, "sdk_set_consent_multiple");
            ConsentStorage.saveConsent(ctx, isConsentGiven(consents), consents);

            ConsentPoster.getInstance().sendConsentsInBackground(ctx);
            SolviRel.initializeWithConfiguration(ctx, SolviRel.getConfiguration());
        }
    }

    public static void setDialog(Dialog dialog) {
        ConsentManager.dialog = dialog;
    }

    public abstract void showBanner(Activity ctx);

    public interface ConsentCallback {
        void onError(Exception e);

        void onConsentsUpdated(boolean... consents);
    }
}
