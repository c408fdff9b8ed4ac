/*
 * Drives the public API the way an app would and prints each step. The custom banner builds an
 * AlertDialog whose buttons answer through ConsentManager's callback. The listener prints the
 * purposes it is told. Finally the history is polled until it empties. It asserts nothing: an
 * empty history after the wait means the upload got a 2xx answer; otherwise a hint is printed.
 */
package com.solvirel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;

import com.solvirel.SolviRel;
import com.solvirel.TestSupport;
import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentManager;
import com.solvirel.consent.core.ConsentStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's part: start the SDK, show a custom banner, accept, read the consents back and upload
 * the history. Run it while stubs/ConsentServer.java listens on port 8765 (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Granted before the start, so that location collection can begin if consent allows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        SolviRel.initializeWithConfiguration(activity, new SolviRel.Configuration()
                .setApiKey("demo-key").setSecretKey("demo-secret")
                .setConsentServerUrl("http://localhost:8765/consents"));
        System.out.println("SDK started");

        SolviRelConsent consent = new SolviRelConsent.Builder(activity).setCustomBanner(banner -> {
            AlertDialog dialog = new AlertDialog.Builder(banner)
                    .setMessage("Do you accept advertising and analytics?")
                    .setPositiveButton("Accept", (d, which) -> ConsentManager.getCallback().onConsentsUpdated(true, true))
                    .setNegativeButton("Refuse", (d, which) -> ConsentManager.getCallback().onConsentsUpdated(false, false))
                    .create();
            // Registered before show, so the callback can dismiss the dialog after a button press.
            ConsentManager.setDialog(dialog);
            dialog.show();
        }).build();
        // Set before the banner is answered, so the Accept press reaches it.
        consent.setOnConsentChangeListener(builder -> System.out.println("Listener: advertising "
                + builder.getConsentForAdvertisingPurpose() + ", analytics " + builder.getConsentForAnalyticsPurpose()));

        consent.showBanner(activity);
        System.out.println("Banner shown, pressing Accept");
        // Simulates the tap on Accept, which calls onConsentsUpdated(true, true).
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work queued on the main looper by the click before the values are read back.
        ShadowLooper.idleMainLooper();

        SolviRelConsent.ConsentBuilder consents = SolviRelConsent.getConsentBuilder(activity);
        System.out.println("User consent: " + SolviRelConsent.getUserConsent(activity));
        System.out.println("Advertising: " + consents.getConsentForAdvertisingPurpose()
                + ", analytics: " + consents.getConsentForAnalyticsPurpose());
        System.out.println("Subject to GDPR: " + SolviRelConsent.isSubjectToGDPR(activity));

        // Becomes true only once the poster has had a 2xx answer and cleared the history.
        boolean uploaded = TestSupport.await(() -> ConsentStorage.getConsentList(activity).length() == 0);
        System.out.println(uploaded
                ? "Consent history uploaded"
                : "Consent history not uploaded: is stubs/ConsentServer.java running on port 8765?");
    }
}
