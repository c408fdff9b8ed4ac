/*
 * Checks the saving rules of SolviRelConsent. Setting purposes also sets the overall consent. A
 * history entry and a listener call are added only when the saved values change. setConsent with a
 * single value dismisses the open dialog and clears the per-purpose answers.
 */
package com.solvirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentManager;
import com.solvirel.consent.core.ConsentStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void setConsentsSavesOverallValuePurposesAndHistoryOnlyWhenChanged() throws Exception {
        SolviRelConsent.ConsentBuilder builder = new SolviRelConsent.ConsentBuilder()
                .setConsentForAdvertisingPurpose(false).setConsentForAnalyticsPurpose(true);
        // With analytics true, the overall consent is saved as TRUE even though advertising is
        // false.
        SolviRelConsent.setConsents(app, builder);

        assertEquals(Boolean.TRUE, SolviRelConsent.getUserConsent(app));
        // getConsents returns the values in the order advertising, analytics.
        assertArrayEquals(new Boolean[] {false, true}, SolviRelConsent.getConsents(app));
        assertEquals(1, ConsentStorage.getConsentList(app).length());
        JSONObject entry = ConsentStorage.getConsentList(app).getJSONObject(0);
        // History entries store values as "1" or "0" strings, under "accepted" and inside
        // "consents".
        assertEquals("1", entry.getString("accepted"));
        assertEquals("0", entry.getJSONObject("consents").getString("advertising"));
        assertEquals("1", entry.getJSONObject("consents").getString("analytics"));

        // The same values as before, so no new history entry is written.
        SolviRelConsent.setConsents(app, false, true);
        assertEquals(1, ConsentStorage.getConsentList(app).length());

        // With no purpose true, the overall value becomes FALSE, and since the values changed, a
        // second entry is written.
        SolviRelConsent.setConsents(app, false, null);
        assertEquals(Boolean.FALSE, SolviRelConsent.getUserConsent(app));
        assertEquals(2, ConsentStorage.getConsentList(app).length());
    }

    @Test
    public void setConsentDismissesDialogAndSavesEmptyPurposes() {
        // Nothing is saved in a fresh application, so the overall consent starts as null.
        assertNull(SolviRelConsent.getUserConsent(app));
        AlertDialog dialog = new AlertDialog.Builder(Robolectric.setupActivity(android.app.Activity.class))
                .setMessage("consent").create();
        dialog.show();
        // Registered so that setConsent can close it.
        ConsentManager.setDialog(dialog);

        SolviRelConsent.setConsents(app, true, true);
        // A single overall answer replaces the purposes saved just before: the array becomes empty
        // and each purpose reads null.
        SolviRelConsent.setConsent(app, false);

        assertFalse(dialog.isShowing());
        assertEquals(Boolean.FALSE, SolviRelConsent.getUserConsent(app));
        assertEquals(0, SolviRelConsent.getConsents(app).length);
        assertNull(SolviRelConsent.getConsentBuilder(app).getConsentForAdvertisingPurpose());
        assertNull(SolviRelConsent.getConsentBuilder(app).getConsentForAnalyticsPurpose());
    }

    @Test
    public void listenerIsToldSavedValuesOncePerChange() {
        List<SolviRelConsent.ConsentBuilder> received = new ArrayList<>();
        // The listener is held in a static field, so it hears setConsents calls made without this
        // instance.
        new SolviRelConsent.Builder(app).build().setOnConsentChangeListener(received::add);

        SolviRelConsent.setConsents(app, new SolviRelConsent.ConsentBuilder()
                .setConsentForAdvertisingPurpose(false).setConsentForAnalyticsPurpose(true));
        // Unchanged values, so no second notification; the list stays at one.
        SolviRelConsent.setConsents(app, false, true);

        assertEquals(1, received.size());
        assertFalse(received.get(0).getConsentForAdvertisingPurpose());
        assertTrue(received.get(0).getConsentForAnalyticsPurpose());
    }
}
