/*
 * Holds one location fix together with consent and country metadata as a flat, mutable bean.
 * fromLocation builds a record from an Android Location and the consent and country helpers in
 * Utilities. It clamps negative accuracies to zero, stamps a fresh UUID and converts the fix time
 * to epoch seconds. LocationStore reads the getters to write a table row, and it uses the setters
 * to rebuild records from cursor rows, which is the only place the row id gets filled in.
 */
package com.solvirel.model;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.solvirel.utilities.Utilities;

import java.util.UUID;

public class LocationRecord {

    /**
     * Database row id; it stays 0 on records built by fromLocation and is set only when
     * LocationStore reads a row back, and LocationStore.delete matches rows by it.
     */
    private long id;
    private double longitude;
    private double latitude;
    private float accuracy;
    private double altitude;
    private float bearing;
    private float speed;
    private float bearingAccuracy;
    private float verticalAccuracy;
    private float speedAccuracy;
    /**
     * Fix time in whole seconds since the Unix epoch, stored as an int.
     */
    private int date;
    /**
     * Random per-record identifier; removeDuplicates groups rows without it, so two copies of the
     * same fix carry different UUIDs.
     */
    private String uuid;
    private String consent;
    /**
     * Holds "1" or "0" from the first consent value, or stays null when that value is absent.
     */
    private String consentAdvertising;
    /**
     * Holds "1" or "0" from the second consent value, or stays null when that value is absent.
     */
    private String consentAnalytics;
    private String country;

    public LocationRecord() {
    }

    /**
     * Copies position, altitude, bearing and speed straight from the fix, then fills the derived
     * fields. Every accuracy is forced to be zero or more, and the id is left at 0 for the
     * database to assign.
     */
    public static LocationRecord fromLocation(Context context, Location location) {
        LocationRecord record = new LocationRecord();
        record.setLongitude(location.getLongitude());
        record.setLatitude(location.getLatitude());
        record.setAltitude(location.getAltitude());
        record.setBearing(location.getBearing());
        record.setSpeed(location.getSpeed());
        // The bearing, vertical and speed accuracy getters on Location exist only from API 26 (O);
        // older platforms store 0 for all three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            float bearingAccuracy = location.getBearingAccuracyDegrees();
            float verticalAccuracy = location.getVerticalAccuracyMeters();
            float speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
            // A negative reading is stored as 0, so for example -1.5 becomes 0.0 and no accuracy
            // column ever holds a negative number.
            record.setBearingAccuracy(bearingAccuracy < 0 ? 0f : bearingAccuracy);
            record.setVerticalAccuracy(verticalAccuracy < 0 ? 0f : verticalAccuracy);
            record.setSpeedAccuracy(speedAccuracy < 0 ? 0f : speedAccuracy);
        }
        else {
            record.setVerticalAccuracy(0f);
            record.setBearingAccuracy(0f);
            record.setSpeedAccuracy(0f);
        }
        float accuracy = location.getAccuracy();
        record.setAccuracy(accuracy < 0 ? 0f : accuracy);
        record.setUuid(UUID.randomUUID().toString());
        // Integer division drops the milliseconds: a fix time of 1,700,000,000,750 ms becomes
        // 1,700,000,000.
        record.setDate((int)(location.getTime() / 1000L));
        record.setConsent(Utilities.getConsentString(context));
        // Index 0 maps to advertising and index 1 to analytics; a shorter array or a null entry
        // leaves the matching field null instead of "0".
        Boolean[] consentValues = Utilities.getConsentValues(context);
        if (consentValues.length > 0 && consentValues[0] != null) {
            record.setConsentAdvertising(consentValues[0] ? "1" : "0");
        }
        if (consentValues.length > 1 && consentValues[1] != null) {
            record.setConsentAnalytics(consentValues[1] ? "1" : "0");
        }
        record.setCountry(Utilities.getCountryCode(context));
        return record;
    }

    public long getId() {
        return this.id;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setVerticalAccuracy(float verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public void setConsent(String consent) {
        this.consent = consent;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setBearingAccuracy(float bearingAccuracy) {
        this.bearingAccuracy = bearingAccuracy;
    }

    public void setConsentAdvertising(String consentAdvertising) {
        this.consentAdvertising = consentAdvertising;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    public void setSpeedAccuracy(float speedAccuracy) {
        this.speedAccuracy = speedAccuracy;
    }

    public void setConsentAnalytics(String consentAnalytics) {
        this.consentAnalytics = consentAnalytics;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getBearing() {
        return this.bearing;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearingAccuracy() {
        return this.bearingAccuracy;
    }

    public float getSpeed() {
        return this.speed;
    }

    public float getVerticalAccuracy() {
        return this.verticalAccuracy;
    }

    public float getSpeedAccuracy() {
        return this.speedAccuracy;
    }

    public int getDate() {
        return this.date;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getConsent() {
        return this.consent;
    }

    public String getCountry() {
        return this.country;
    }

    public String getConsentAdvertising() {
        return this.consentAdvertising;
    }

    public String getConsentAnalytics() {
        return this.consentAnalytics;
    }
}
