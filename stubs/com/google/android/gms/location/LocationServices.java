package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services location (a device service): the entry point to the fused
 * location client.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
