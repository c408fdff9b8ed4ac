/*
 * Reads back the log table to check which events the consent calls write. setConsents writes two
 * named events. setConsent logs its value from a background thread. The consent start logs its
 * init event at most once a day, with the GDPR status and mobile country.
 */
package com.solvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentManager;
import com.solvirel.model.LogRecord;
import com.solvirel.storage.LogStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void setConsentsLogsBothEvents() {
        SolviRelConsent.setConsents(app, new SolviRelConsent.ConsentBuilder()
                .setConsentForAdvertisingPurpose(true));

        // Asserted with no wait: both rows exist as soon as setConsents returns.
        assertEquals(1, named("sdk_set_consent_multiple").size());
        assertEquals(1, named("sdk_set_consent").size());
    }

    @Test
    public void setConsentLogsItsValueInBackground() throws Exception {
        SolviRelConsent.setConsent(app, true);

        // Polled because this write lands later, on a background thread.
        assertTrue(TestSupport.await(() -> named("sdk_set_consent_unique").size() == 1));
        // Params are stored as a JSON string, with the boolean written as the string "true".
        assertEquals("{\"user_consent\":\"true\"}", named("sdk_set_consent_unique").get(0).getParams());
    }

    @Test
    public void consentInitIsLoggedOnceADay() throws Exception {
        ConsentManager.initialize(app);
        // The second start falls inside the 24-hour throttle, so only one record exists.
        ConsentManager.initialize(app);

        // The name is matched exactly as written, including the trailing space.
        List<LogRecord> records = named("sdk_consent_init ");
        assertEquals(1, records.size());
        JSONObject params = new JSONObject(records.get(0).getParams());
        // The default network country here is empty, and UtilitiesTest shows an empty country
        // counts as subject to GDPR.
        assertEquals("true", params.getString("is_subject_to_gdpr"));
        assertEquals("", params.getString("mobile_country"));
    }

    private List<LogRecord> named(String name) {
        List<LogRecord> records = new ArrayList<>();
        // Loads every row and filters in memory by exact name.
        for (LogRecord record : LogStore.getInstance(app).loadAll()) {
            if (record.getName().equals(name)) {
                records.add(record);
            }
        }
        return records;
    }
}
