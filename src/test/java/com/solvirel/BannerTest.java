/*
 * Checks two things. A custom banner set on the builder is what showBanner displays. An answer
 * through ConsentManager's callback closes the registered dialog and saves the purposes,
 * advertising true and analytics false.
 */
package com.solvirel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void customBannerAnswersThroughCallback() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        // A build without a custom banner is shown first; the assertions below concern only the
        // custom dialog.
        new SolviRelConsent.Builder(activity).build().showBanner(activity);

        SolviRelConsent consent = new SolviRelConsent.Builder(activity).setCustomBanner(shown -> {
            dialog = new AlertDialog.Builder(shown).setMessage("consent").create();
            dialog.show();
            // Registering the dialog lets ConsentManager dismiss it when the callback fires.
            ConsentManager.setDialog(dialog);
        }).build();
        consent.showBanner(activity);
        assertTrue(dialog.isShowing());

        // Arguments are advertising then analytics, which matches the two assertions below.
        ConsentManager.getCallback().onConsentsUpdated(true, false);

        assertFalse(dialog.isShowing());
        assertTrue(SolviRelConsent.getConsentBuilder(activity).getConsentForAdvertisingPurpose());
        assertFalse(SolviRelConsent.getConsentBuilder(activity).getConsentForAnalyticsPurpose());
    }
}
