/*
 * Checks LocationStore against a Robolectric-backed database: a round trip of every field through
 * insert and loadAll, the pruning insert does once the table holds MAX_ROWS rows, and
 * removeDuplicates followed by delete. Each test resets singletons, then takes the store from
 * getInstance, and bulk rows are written straight through DatabaseHelper to reach large counts
 * quickly.
 */
package com.solvirel.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solvirel.TestSupport;
import com.solvirel.model.LocationRecord;
import com.solvirel.utilities.database.DatabaseHelper;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationStore store;

    @Before
    public void setUp() throws Exception {
        // Called before getInstance so that the store is looked up only after the reset.
        TestSupport.resetSingletons();
        store = LocationStore.getInstance(app);
    }

    /**
     * Every record built here has the same date, position and accuracy, so records differ only by
     * uuid unless a test changes a field afterwards.
     */
    private static LocationRecord record(String uuid) {
        LocationRecord record = new LocationRecord();
        record.setDate(1700000000);
        record.setLatitude(48.5);
        record.setLongitude(2.25);
        record.setAccuracy(5f);
        record.setUuid(uuid);
        return record;
    }

    @Test
    public void insertKeepsEveryField() {
        LocationRecord record = record("uuid");
        record.setAltitude(35.5);
        record.setVerticalAccuracy(1.5f);
        record.setBearing(90f);
        record.setBearingAccuracy(2.5f);
        record.setSpeed(3f);
        record.setSpeedAccuracy(0.5f);
        record.setConsent("1");
        record.setConsentAdvertising("0");
        record.setConsentAnalytics("1");
        record.setCountry("fr");
        store.insert(record);

        // Only one row was inserted, so index 0 is that record; float and double fields use zero
        // tolerance, so each must come back exactly as set.
        LocationRecord loaded = store.loadAll().get(0);
        assertEquals(1700000000, loaded.getDate());
        assertEquals(48.5, loaded.getLatitude(), 0);
        assertEquals(2.25, loaded.getLongitude(), 0);
        assertEquals(5f, loaded.getAccuracy(), 0);
        assertEquals(35.5, loaded.getAltitude(), 0);
        assertEquals(1.5f, loaded.getVerticalAccuracy(), 0);
        assertEquals(90f, loaded.getBearing(), 0);
        assertEquals(2.5f, loaded.getBearingAccuracy(), 0);
        assertEquals(3f, loaded.getSpeed(), 0);
        assertEquals(0.5f, loaded.getSpeedAccuracy(), 0);
        assertEquals("uuid", loaded.getUuid());
        assertEquals("1", loaded.getConsent());
        assertEquals("0", loaded.getConsentAdvertising());
        assertEquals("1", loaded.getConsentAnalytics());
        assertEquals("fr", loaded.getCountry());
    }

    @Test
    public void insertAtMaxRowsFirstRemovesTheHundredOldest() {
        // The recursive CTE counts x from 1 to MAX_ROWS and inserts one row per x with _date set
        // to x, filling the table to exactly MAX_ROWS rows without going through the store.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL(
                "WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < ?) "
                        + "INSERT INTO locations (_date) SELECT x FROM n",
                new Object[] {LocationStore.MAX_ROWS});

        store.insert(record("new"));

        List<LocationRecord> records = store.loadAll();
        // 4901 is 5000 - 100 + 1: insert first drops the 100 oldest rows and then adds the new
        // one, so this literal holds only while MAX_ROWS is 5000.
        assertEquals(4901, records.size());
        long lowest = Long.MAX_VALUE;
        for (LocationRecord record : records) {
            lowest = Math.min(lowest, record.getId());
        }
        // Ids 1 to 100 were removed, so the smallest remaining id is 101.
        assertEquals(101, lowest);
    }

    @Test
    public void removeDuplicatesAndDelete() {
        store.insert(record("a"));
        store.insert(record("b"));
        LocationRecord other = record("c");
        other.setAccuracy(6f);
        store.insert(other);

        // "a" and "b" match in every field but uuid, while "c" differs in accuracy, so only one of
        // the first pair is dropped and the earliest, "a", is kept ahead of "c".
        store.removeDuplicates();
        List<LocationRecord> records = store.loadAll();
        assertEquals(2, records.size());
        assertEquals("a", records.get(0).getUuid());

        // Deleting the kept "a" must leave "c" as the single remaining row.
        store.delete(Collections.singletonList(records.get(0)));
        records = store.loadAll();
        assertEquals(1, records.size());
        assertEquals("c", records.get(0).getUuid());
    }
}
