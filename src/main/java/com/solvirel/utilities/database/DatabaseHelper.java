/*
 * Opens one SQLite file shared by the location and log stores through a single process-wide
 * helper, created from the application context on first use. onCreate builds both tables the first
 * time the file is opened.
 */
package com.solvirel.utilities.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton over the one database file that holds the "locations" and "logs" tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "solvirel.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    /**
     * Synchronized so that one helper exists. The application context is used so that no activity
     * is held by the static field.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _date holds whole seconds: UtilitiesTest expects a fix at 1700000123456 ms to store
        // 1700000123. The consent columns are TEXT so they can hold "1", "0" or null.
        db.execSQL("CREATE TABLE locations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_date INTEGER, " +
                "longitude REAL, " +
                "latitude REAL, " +
                "altitude REAL, " +
                "accuracy REAL, " +
                "vertical_accuracy REAL, " +
                "bearing REAL, " +
                "bearing_accuracy REAL, " +
                "speed REAL, " +
                "speed_accuracy REAL, " +
                "uuid TEXT, " +
                "consent TEXT, " +
                "consent_advertising TEXT, " +
                "consent_analytics TEXT, " +
                "country TEXT)");
        // params is TEXT: EventManagerTest reads it back as a JSON string such as
        // {"user_consent":"true"}.
        db.execSQL("CREATE TABLE logs (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "timestamp INTEGER, " +
                "params TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
