/*
 * Checks values derived from the device and the saved consent. A LocationRecord copies the
 * consents and country, and clamps negative accuracies to 0. The mobile country decides GDPR
 * status. Each history entry records whether location permission was held when it was saved.
 */
package com.solvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentManager;
import com.solvirel.consent.core.ConsentStorage;
import com.solvirel.model.LocationRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private void setNetworkCountry(String country) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
    }

    @Test
    public void locationRecordTakesConsentsCountryAndClampedAccuracies() {
        setNetworkCountry("fr");
        // Overall true, advertising true, analytics null; the record below keeps the null rather
        // than turning it into "0".
        ConsentStorage.saveConsent(app, true, true, null);
        Location location = new Location("gps");
        // Each negative accuracy comes out as 0, e.g. -1 for horizontal accuracy gives 0.
        location.setAccuracy(-1f);
        location.setBearingAccuracyDegrees(-2f);
        location.setVerticalAccuracyMeters(-3f);
        location.setSpeedAccuracyMetersPerSecond(-4f);
        // The record stores whole seconds: 1700000123456 ms gives 1700000123.
        location.setTime(1700000123456L);

        LocationRecord record = LocationRecord.fromLocation(app, location);

        assertEquals("1", record.getConsent());
        assertEquals("1", record.getConsentAdvertising());
        assertNull(record.getConsentAnalytics());
        assertEquals("fr", record.getCountry());
        assertEquals(0f, record.getAccuracy(), 0);
        assertEquals(0f, record.getBearingAccuracy(), 0);
        assertEquals(0f, record.getVerticalAccuracy(), 0);
        assertEquals(0f, record.getSpeedAccuracy(), 0);
        assertEquals(1700000123, record.getDate());
    }

    @Test
    public void gdprFollowsTheMobileCountry() {
        // Upper-case "FR" counts as GDPR and is read back in lower case; an empty country counts
        // as GDPR too; "us" does not.
        String[] countries = {"FR", "", "us"};
        boolean[] subject = {true, true, false};
        for (int i = 0; i < countries.length; i++) {
            setNetworkCountry(countries[i]);
            // Called again for each country, so the saved status and country follow the change.
            ConsentManager.initialize(app);
            assertEquals(subject[i], SolviRelConsent.isSubjectToGDPR(app));
            assertEquals(countries[i].toLowerCase(), SolviRelConsent.getCountry(app));
        }
    }

    @Test
    public void historyEntryRecordsLocationPermission() throws Exception {
        ConsentStorage.saveConsent(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // This save follows the COARSE grant, so its entry records the permission as true, while
        // the earlier refusal records false.
        ConsentStorage.saveConsent(app, true);

        JSONArray history = ConsentStorage.getConsentList(app);
        assertEquals(2, history.length());
        // The history is unordered: the refusal is the entry from before the grant.
        for (int i = 0; i < 2; i++) {
            JSONObject entry = history.getJSONObject(i);
            assertEquals("1".equals(entry.getString("accepted")), entry.getBoolean("location_permission"));
        }
    }
}
