/*
 * Wraps the fused location provider as a lazily created singleton. getCurrentLocation asks for a
 * single balanced-power fix, and startLocationTracking registers a callback for continuous
 * updates. Both do nothing useful when device location is off. stopLocationTracking unregisters
 * the callback and discards the singleton, so the next getInstance builds a fresh client.
 */
package com.dalrelix.wralweather.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.utils.Utilities;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

public class LocationManager {
    /**
     * Holds the first context passed to getInstance; contexts passed on later calls are ignored
     * until stopLocationTracking resets this.
     */
    private static LocationManager locationManager;
    private Context mContext;
    private FusedLocationProviderClient client;
    private LocationRequest locationRequest;
    private LocationManager(Context context){
        mContext = context;
        client = LocationServices.getFusedLocationProviderClient(mContext);
    }
    public static LocationManager getInstance(Context context) {
        if(locationManager ==null)
            locationManager = new LocationManager(context);
        return locationManager;
    }
    public Task<Location> getCurrentLocation(){
        // Callers must check for null, which is returned when location is disabled instead of a
        // failed Task.
        if(isLocationEnabled())
            return client.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null);
        else
            return null;
    }
    public void startLocationTracking(LocationCallback locationCallback){
        // When location is off, no request is made and the callback never fires; nothing reports
        // this to the caller.
        if(isLocationEnabled()){
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Updates arrive at most every 10 minutes, and only after a move of at least 10 km.
            locationRequest.setFastestInterval(Constants.locationFastestInterval);
            locationRequest.setSmallestDisplacement(Constants.locationSmallestDisplacement);
            // Updates are delivered to the callback on the main thread.
            client.requestLocationUpdates(locationRequest,locationCallback, Looper.getMainLooper());
        }
    }
    public void stopLocationTracking(LocationCallback locationCallback){
        client.removeLocationUpdates(locationCallback);
        locationRequest =null;
        // After this the instance has no client, so callers must fetch a new one through
        // getInstance instead of reusing an old reference.
        client = null;
        locationManager =null;
    }
    public Boolean isLocationEnabled(){
        return Utilities.isLocationEnabled(mContext);
    }

}
