package com.google.android.gms.location;

/**
 * Stand-in for Google Play services location (a device service): receives location updates.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
