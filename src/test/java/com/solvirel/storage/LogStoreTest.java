/*
 * Checks LogStore: insert stores the event name, the params Bundle as a JSON string and a
 * timestamp in seconds, and prune leaves the table alone below MAX_ROWS but removes the 100 oldest
 * rows once it reaches MAX_ROWS. Large tables are built with fill, which writes through
 * DatabaseHelper directly.
 */
package com.solvirel.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import com.solvirel.TestSupport;
import com.solvirel.model.LogRecord;
import com.solvirel.utilities.database.DatabaseHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LogStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        store = LogStore.getInstance(app);
    }

    @Test
    public void insertStoresParamsAsJson() {
        Bundle params = new Bundle();
        params.putString("key", "value");
        store.insert("with", params);
        store.insert("without", null);

        List<LogRecord> records = store.loadAll();
        assertEquals("with", records.get(0).getName());
        assertEquals("{\"key\":\"value\"}", records.get(0).getParams());
        // A null Bundle is stored as an empty string rather than as JSON.
        assertEquals("", records.get(1).getParams());
        // The timestamp is in seconds and may differ from now by up to 5.
        assertEquals(System.currentTimeMillis() / 1000, records.get(1).getTimestamp(), 5);
    }

    @Test
    public void pruneRemovesTheHundredOldestAtMaxRows() {
        // At MAX_ROWS - 1 rows prune must remove nothing.
        fill(LogStore.MAX_ROWS - 1);
        store.prune();
        assertEquals(LogStore.MAX_ROWS - 1, store.loadAll().size());

        // One more row brings the count to exactly MAX_ROWS, so prune now drops ids 1 to 100 and
        // the first row loaded has id 101.
        fill(1);
        store.prune();
        List<LogRecord> records = store.loadAll();
        assertEquals(LogStore.MAX_ROWS - 100, records.size());
        assertEquals(101, records.get(0).getId());
    }

    /**
     * The recursive CTE counts 1 to rows and inserts one 'event' row per step; its base SELECT 1
     * always runs, so a count below 1 still inserts one row.
     */
    private void fill(int rows) {
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL(
                "WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < ?) "
                        + "INSERT INTO logs (name) SELECT 'event' FROM n",
                new Object[] {rows});
    }
}
