/*
 * Checks the start path of SolviRel. The configuration and keys are kept, and a first-launch
 * history entry with no answer is written. A passive fix is stored while consent is accepted. A
 * GDPR-subject user who refused gets no record. Fixes are injected through Robolectric's
 * LocationManager shadow and delivered by idling the main looper that the listener uses.
 */
package com.solvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentStorage;
import com.solvirel.model.LocationRecord;
import com.solvirel.storage.LocationStore;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Configuration does not override equals, so the first test's assertEquals compares this
     * instance by identity with the one kept.
     */
    private final SolviRel.Configuration configuration =
            new SolviRel.Configuration().setApiKey("key").setSecretKey("secret");

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void firstStartStoresKeysAndWritesFirstLaunchEntry() throws Exception {
        SolviRel.initializeWithConfiguration(app, configuration);

        assertEquals(configuration, SolviRel.getConfiguration());
        assertEquals("key", ConsentStorage.getApiKey(app));
        assertEquals("secret", ConsentStorage.getSecretKey(app));
        assertEquals(1, ConsentStorage.getConsentList(app).length());
        JSONObject entry = ConsentStorage.getConsentList(app).getJSONObject(0);
        // The first-launch entry has no "accepted" key and an empty "consents" object, since no
        // answer exists yet.
        assertFalse(entry.has("accepted"));
        assertEquals(0, entry.getJSONObject("consents").length());
    }

    @Test
    public void fixIsStoredWhileConsentIsAccepted() {
        // Granted before the start, because the start checks the permission before making a
        // listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SolviRel.initializeWithConfiguration(app, configuration);
        // Accepting after the start is enough for the next fix to be stored.
        SolviRelConsent.setConsent(app, true);

        List<LocationRecord> records = simulateFix();
        assertEquals(1, records.size());
        assertEquals(48.85, records.get(0).getLatitude(), 0);
        assertEquals(2.35, records.get(0).getLongitude(), 0);
        // The record copies the overall consent at fix time, as "1".
        assertEquals("1", records.get(0).getConsent());
    }

    @Test
    public void gdprUserWhoRefusedGetsNoRecord() {
        // "fr" makes the user subject to GDPR.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SolviRel.initializeWithConfiguration(app, configuration);
        SolviRelConsent.setConsents(app, true, true);
        // A refusal after an acceptance must leave no record for the next fix.
        SolviRelConsent.setConsents(app, false, false);

        assertEquals(0, simulateFix().size());
    }

    private List<LocationRecord> simulateFix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the callback queued on the main looper before the store is read.
        ShadowLooper.idleMainLooper();
        // Reads every stored fix, so the count covers all fixes of this test.
        return LocationStore.getInstance(app).loadAll();
    }
}
