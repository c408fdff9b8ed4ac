/*
 * Writes named events with an optional Bundle of parameters to LogStore in one of three ways: on
 * the calling thread, on one shared background thread, or at most once a day per name. Every write
 * ends with LogStore.prune, so the table is trimmed after each insert.
 */
package com.solvirel.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solvirel.storage.LogStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logs events to the "logs" table through LogStore.
 */
public class EventManager {

    private static final String THROTTLE_PREFS_NAME = "com.solvirel.events.throttle";
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long THROTTLE_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * A single thread runs async writes one at a time, in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void logEvent(Context ctx, String name) {
        log(ctx, name, null);
    }

    public static void logEventAsync(final Context ctx, final String name, final Bundle params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                log(ctx, name, params);
            }
        });
    }

    /**
     * Logs at most once a day for each name: the time each name was last logged is kept in
     * preferences.
     */
    public static void logThrottledEventWithParams(Context ctx, String name, Bundle params) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(
                THROTTLE_PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A name never logged reads 0, so its first call always passes. With the last log at 1,000
        // ms and now at 86,400,999, the gap is 86,399,999, still under the limit, so the call is
        // dropped.
        if (now - prefs.getLong(name, 0L) < THROTTLE_MILLIS) {
            return;
        }
        // The timestamp is saved before logging, so a second call within the day is dropped even
        // if this insert fails.
        prefs.edit().putLong(name, now).apply();
        log(ctx, name, params);
    }

    private static void log(Context ctx, String name, Bundle params) {
        LogStore logStore = LogStore.getInstance(ctx);
        logStore.insert(name, params);
        logStore.prune();
    }
}
