/*
 * Persists LocationRecord objects in the "locations" table of the database shared through
 * DatabaseHelper. getInstance must be called first, because it sets the static database handle
 * that every other method uses. insert caps the table by trimming the 100 lowest-id rows before
 * writing. loadAll returns every row, delete removes rows by id, and removeDuplicates collapses
 * repeated fixes. Each public method runs its SQL inside a transaction on that handle.
 */
package com.solvirel.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.solvirel.utilities.database.DatabaseHelper;

import com.solvirel.model.LocationRecord;

import java.util.ArrayList;
import java.util.List;

public class LocationStore {

    /**
     * Row cap checked in insert. At 5000 rows an insert first deletes 100 and then adds one,
     * leaving 4901, so as long as insert is the only writer the table never exceeds 5000 rows.
     */
    static final int MAX_ROWS = 5000;

    private static LocationStore instance;
    /**
     * The helper and database handles are static and replaced on every getInstance call, and the
     * single instance shares them.
     */
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;

    /**
     * The instance is created lazily, but the database handle is refreshed on every call, so this
     * must run before any other method. The synchronized keyword guards only this method, not the
     * queries.
     */
    public static synchronized LocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocationStore();
        }
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        return instance;
    }

    private LocationStore() {
    }

    /**
     * Reads the row the cursor currently points at. Each column name must appear in the loadAll
     * projection, or getColumnIndexOrThrow throws.
     */
    private LocationRecord fromCursor(Cursor cursor) {
        LocationRecord record = new LocationRecord();
        record.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        record.setDate(cursor.getInt(cursor.getColumnIndexOrThrow("_date")));
        record.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        record.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        record.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")));
        record.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")));
        record.setVerticalAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("vertical_accuracy")));
        record.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow("bearing")));
        record.setBearingAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("bearing_accuracy")));
        record.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow("speed")));
        record.setSpeedAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("speed_accuracy")));
        record.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
        record.setConsent(cursor.getString(cursor.getColumnIndexOrThrow("consent")));
        record.setConsentAdvertising(cursor.getString(cursor.getColumnIndexOrThrow("consent_advertising")));
        record.setConsentAnalytics(cursor.getString(cursor.getColumnIndexOrThrow("consent_analytics")));
        record.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("country")));
        return record;
    }

    /**
     * No selection and no ORDER BY are given, so every row comes back in whatever order SQLite
     * returns it, and an empty table yields an empty list.
     */
    public List<LocationRecord> loadAll() {
        database.beginTransaction();
        List<LocationRecord> locationRecords = new ArrayList<>();
        try {
            String[] projection = {
                    "_id",
                    "_date",
                    "longitude",
                    "latitude",
                    "accuracy",
                    "altitude",
                    "vertical_accuracy",
                    "bearing",
                    "bearing_accuracy",
                    "speed",
                    "speed_accuracy",
                    "uuid",
                    "consent",
                    "consent_advertising",
                    "consent_analytics",
                    "country",
            };

            Cursor cursor = database.query(
                    "locations",
                    projection, null, null, null, null, null
            );

            while (cursor.moveToNext()) {
                locationRecords.add(this.fromCursor(cursor));
            }

            cursor.close();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

        return locationRecords;
    }

    /**
     * count and deleteOldest run inside this transaction because deleteOldest opens none of its
     * own. The trim and the new row therefore commit or roll back together.
     */
    public void insert(LocationRecord record) {
        database.beginTransaction();
        try {
            if (this.count() >= LocationStore.MAX_ROWS) {
                this.deleteOldest();
            }

            // _id is not put, so the database assigns it. The keys must match the column names
            // that fromCursor reads back.
            ContentValues entity = new ContentValues();
            entity.put("longitude", record.getLongitude());
            entity.put("latitude", record.getLatitude());
            entity.put("accuracy", record.getAccuracy());
            entity.put("altitude", record.getAltitude());
            entity.put("vertical_accuracy", record.getVerticalAccuracy());
            entity.put("bearing", record.getBearing());
            entity.put("bearing_accuracy", record.getBearingAccuracy());
            entity.put("speed", record.getSpeed());
            entity.put("speed_accuracy", record.getSpeedAccuracy());
            entity.put("_date", record.getDate());
            entity.put("uuid", record.getUuid());
            entity.put("consent", record.getConsent());
            entity.put("consent_advertising", record.getConsentAdvertising());
            entity.put("consent_analytics", record.getConsentAnalytics());
            entity.put("country", record.getCountry());

            database.insert("locations", null, entity);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Collects the record ids into a comma-separated IN list, so ids 3, 7 and 9 give "DELETE FROM
     * locations WHERE _id IN (3, 7, 9);". Records that were never loaded carry id 0.
     */
    public void delete(List<LocationRecord> records) {
        database.beginTransaction();
        try {
            List<Long> ids = new ArrayList<>();
            for (LocationRecord record : records) {
                ids.add(record.getId());
            }
            String query = String.format("DELETE FROM locations WHERE _id IN (%s);", TextUtils.join(", ", ids));
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    // Keeps only the first row of each group sharing date, position and accuracy.
    public void removeDuplicates() {
        // MIN(_id) keeps the earliest-inserted row of each group. For example, if ids 4 and 9
        // share date, latitude, longitude and accuracy, id 9 is deleted, while a row at the same
        // place and time with a different accuracy survives.
        String query = "DELETE FROM locations " +
            "WHERE _id NOT IN " +
                "(SELECT MIN(_id) " +
                    "FROM locations " +
                "GROUP BY " +
                    "_date, "
                    + "latitude, "
                    + "longitude, "
                    + "accuracy" +
                ")";

        database.beginTransaction();
        try {
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Counts every row in the locations table, with no filter.
     */
    protected long count() {
        return DatabaseUtils.queryNumEntries(database, "locations");
    }

    // Removes the 100 oldest rows.
    protected void deleteOldest() {
        // The lowest _id counts as the oldest row. When fewer than 100 rows exist, LIMIT simply
        // removes them all.
        String query =
            "DELETE FROM locations " +
            "WHERE _id IN " +
                "(SELECT _id " +
                    "FROM locations " +
                "ORDER BY _id ASC " +
                "LIMIT 100)";

        database.execSQL(query);
    }
}
