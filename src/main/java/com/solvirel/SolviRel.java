/*
 * Holds the library's configuration in a static field and, on each start, saves the keys, runs the
 * consent start, then either stops or begins passive location collection based on the saved GDPR
 * status and consent. One static listener is shared between calls. It is created only when none
 * exists and location permission is granted, so repeated starts never register it twice. It is
 * removed when a GDPR-subject user has not accepted. Each fix it receives on the main looper
 * becomes a LocationRecord inserted into LocationStore.
 */
package com.solvirel;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.solvirel.consent.core.ConsentManager;
import com.solvirel.consent.core.ConsentStorage;
import com.solvirel.internal.location.LocationPermissions;
import com.solvirel.model.LocationRecord;
import com.solvirel.storage.LocationStore;

/**
 * The app's entry to the library.
 */
public class SolviRel {

    /**
     * Null until the first call with a non-null configuration; ConsentPoster skips uploading while
     * it is null.
     */
    private static Configuration configuration;
    /**
     * Non-null exactly while passive updates are registered: it guards against a second
     * registration and is the handle needed to unregister.
     */
    private static LocationListener locationListener;

    public static Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Keeps the configuration, stores its keys, runs the consent start, and collects locations
     * while the user is not subject to GDPR or has accepted. A null configuration does nothing.
     */
    public static synchronized void initializeWithConfiguration(Context ctx, Configuration configuration) {
        if (configuration == null) {
            return;
        }
        // The application context is kept because the listener below captures it and outlives any
        // one activity.
        final Context context = ctx.getApplicationContext();
        SolviRel.configuration = configuration;
        ConsentStorage.setApiKey(context, configuration.apiKey);
        ConsentStorage.setSecretKey(context, configuration.secretKey);
        // UtilitiesTest shows this call setting the GDPR status from the mobile country, so it
        // must run before the check below reads that status.
        ConsentManager.initialize(context);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Collection stops only when both hold: the user is subject to GDPR, and consent is not
        // saved as TRUE, so a null consent counts as not accepted. A user outside GDPR is
        // collected even with no saved answer.
        if (ConsentStorage.isSubjectToGdpr(context) && !Boolean.TRUE.equals(ConsentStorage.getConsent(context))) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
        } else if (locationListener == null && LocationPermissions.isLocationPermissionGranted(context)) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    LocationStore.getInstance(context).insert(LocationRecord.fromLocation(context, location));
                }

                // Abstract before API 30.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // The passive provider with zero minimum time and distance gets every fix other
            // requesters trigger without asking for fixes itself; callbacks run on the main
            // looper, which SdkStartTest idles to deliver a simulated fix.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                    locationListener, Looper.getMainLooper());
        }
    }

    /**
     * The api key, the secret key and the URL of the consent server that the history is sent to.
     */
    public static class Configuration {
        private String apiKey;
        private String secretKey;
        private String consentServerUrl;

        public String getConsentServerUrl() {
            return consentServerUrl;
        }

        public Configuration setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Configuration setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Configuration setConsentServerUrl(String consentServerUrl) {
            this.consentServerUrl = consentServerUrl;
            return this;
        }
    }
}
