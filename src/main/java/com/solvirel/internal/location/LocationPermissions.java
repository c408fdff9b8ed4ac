/*
 * Two checks on location state: whether the app holds fine or coarse location permission (either
 * is enough), and whether the GPS or network provider is switched on.
 */
package com.solvirel.internal.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

public class LocationPermissions {

    public static boolean isLocationPermissionGranted(Context ctx) {
        // checkCallingOrSelfPermission also counts the app's own grant, so the answer holds
        // outside an IPC call.
        return ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
