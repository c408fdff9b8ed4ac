/*
 * Persists named events and their Bundle parameters in the "logs" table of the database shared
 * through DatabaseHelper. getInstance must run first, because it sets the static database handle.
 * insert stamps the current time in seconds and stores the bundle as JSON. loadAll and delete read
 * rows and remove them by id. Unlike LocationStore, insert never trims the table; callers must
 * invoke prune, which deletes the 100 lowest-id rows once the count reaches MAX_ROWS.
 */
package com.solvirel.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solvirel.utilities.database.DatabaseHelper;

import com.solvirel.model.LogRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogStore {

    static final int MAX_ROWS = 5000;
    /**
     * Log tag used for the debug messages written when a bundle cannot be serialized.
     */
    private static final String TAG = "GS-LogEventAdapter";

    private static LogStore instance;
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;

    /**
     * Creates the instance lazily, but it swaps in the helper and database handles on every call,
     * which the other methods then use.
     */
    public static synchronized LogStore getInstance(Context context) {
        if (instance == null) {
            instance = new LogStore();
        }
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        return instance;
    }

    private LogStore() {
    }

    /**
     * Copies each bundle entry into a JSONObject. Any exception, such as the NullPointerException
     * from a null bundle, is logged and yields "", so insert still writes a row with empty params.
     */
    protected String bundleToJson(Bundle bundle) {
        String json = "";

        try {
            JSONObject jsonObject = new JSONObject();
            for (String key : bundle.keySet()) {
                jsonObject.put(key, bundle.get(key));
            }
            json = jsonObject.toString();
        }
        catch (JSONException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
        catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        return json;
    }

    /**
     * Returns every logs row in whatever order the unsorted query gives, or an empty list for an
     * empty table.
     */
    public List<LogRecord> loadAll() {
        database.beginTransaction();
        List<LogRecord> logRecords = new ArrayList<>();
        try {
            String[] projection = {
                "_id",
                "name",
                "timestamp",
                "params",
            };

            Cursor cursor = database.query(
                    "logs",
                    projection, null, null, null, null, null
            );

            while (cursor.moveToNext()) {
                LogRecord record = new LogRecord();
                record.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                record.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                record.setTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("timestamp")));
                record.setParams(cursor.getString(cursor.getColumnIndexOrThrow("params")));
                logRecords.add(record);
            }

            cursor.close();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

        return logRecords;
    }

    /**
     * The timestamp is whole seconds, so 1,700,000,000,500 ms is stored as 1,700,000,000. It is
     * written as a long but read back as an int in loadAll.
     */
    public void insert(String name, Bundle parameters) {
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("timestamp", System.currentTimeMillis() / 1000L);
            values.put("params", this.bundleToJson(parameters));

            database.insert("logs", null, values);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Builds the same comma-joined id list as LocationStore.delete, so ids 2 and 5 give "DELETE
     * FROM logs WHERE _id IN (2, 5);".
     */
    public void delete(List<LogRecord> records) {
        database.beginTransaction();
        try {
            List<Long> ids = new ArrayList<>();
            for (LogRecord record : records) {
                ids.add(record.getId());
            }
            String query = String.format("DELETE FROM logs WHERE _id IN (%s);", TextUtils.join(", ", ids));
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Removes at most 100 rows per call. At 5250 rows one call leaves 5150, so it takes further
     * calls to get below the cap.
     */
    public void prune() {
        if (this.count() >= LogStore.MAX_ROWS) {
            this.deleteOldest();
        }
    }

    protected long count() {
        return DatabaseUtils.queryNumEntries(database, "logs");
    }

    // Removes the 100 oldest rows.
    protected void deleteOldest() {
        // Opens its own transaction, unlike LocationStore.deleteOldest, so a call from prune
        // commits by itself.
        database.beginTransaction();

        String query =
            "DELETE FROM logs " +
            "WHERE _id IN " +
                "(SELECT _id " +
                    "FROM logs " +
                "ORDER BY _id ASC " +
                "LIMIT 100)";

        try {
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }
}
