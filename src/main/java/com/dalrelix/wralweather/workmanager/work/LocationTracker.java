/*
 * Runs a periodic background job that reads the device location. When the device has moved far
 * enough from the last stored position, the job saves the new position and starts a one-off
 * NotificationsTracker registration. startLocationTracker schedules the job under a unique name,
 * and stopWeatherTracker cancels that same name. doWork only attaches listeners to the location
 * task; the comparison, saving and follow-up work happen later in the success listener. The last
 * position is kept in shared preferences under CURRENT_LOCATION as a JSON object with "lat" and
 * "long".
 */
package com.dalrelix.wralweather.workmanager.work;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalrelix.wralweather.location.LocationManager;
import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.utils.Utilities;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTracker extends Worker {
    public static final String CURRENT_LOCATION = "current_location";

    public static void startLocationTracker(Context context) {
        if (context != null) {
            try {

                // Each run waits until the device has a connected network.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                PeriodicWorkRequest locationWorkRequest =
                        new PeriodicWorkRequest.Builder(LocationTracker.class, Constants.repeatIntervalForWork, TimeUnit.MILLISECONDS)
                                .addTag(Constants.LOCATION_TRACKER)
                                .setConstraints(constraints)
                                .build();

                // With REPLACE, calling this again cancels the existing schedule and starts the
                // new request instead of keeping both.
                WorkManager.getInstance(context)
                        .enqueueUniquePeriodicWork(Constants.LOCATION_TRACKER,
                                ExistingPeriodicWorkPolicy.REPLACE, locationWorkRequest);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the unique work named LOCATION_TRACKER, the same name that startLocationTracker
     * enqueues.
     */
    public static void stopWeatherTracker(Context context) {
        if (context != null) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(Constants.LOCATION_TRACKER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Context context;


    public LocationTracker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        // With location disabled, or with no task returned, the run fails. Otherwise success is
        // returned as soon as the listeners are attached, before any location arrives, so the
        // result does not reflect whether a fix was obtained or stored.
        if (context != null && LocationManager.getInstance(context).isLocationEnabled()) {
            Task<Location> locationTask = LocationManager.getInstance(context).getCurrentLocation();
            if (locationTask != null) {
                locationTask.addOnSuccessListener(location -> {
                            if (location != null) {
                                Log.d("LocationTracker", "location " + location.toString());
                                try {
                                    // The position is saved and registration restarted only after
                                    // a real move, so a device that stays put does not re-register
                                    // on every run.
                                    boolean isContinue = checkForLocationChangeAndUpdate(location);
                                    if (isContinue) {
                                        JSONObject loc = new JSONObject();
                                        loc.put("lat", location.getLatitude());
                                        loc.put("long", location.getLongitude());
                                        // Saved here so the next run compares against this
                                        // position.
                                        SharedPreference.getInstance(context).setString(CURRENT_LOCATION, loc.toString());
                                        NotificationsTracker.startNotificationsTracker(context, NotificationsTracker.REGISTER_NOTIFICATION);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                ).addOnFailureListener(e -> Log.d("LocationTracker", "location error" + e.toString()));
                return Result.success();
            } else {
                return Result.failure();
            }
        }
        return Result.failure();
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * With no stored position, the first fix always counts as a change.
     */
    private Boolean checkForLocationChangeAndUpdate(Location currentLocation) throws JSONException {
        String lastLocationData = SharedPreference.getInstance(context).getString(CURRENT_LOCATION);
        if (lastLocationData != null) {
            JSONObject jsonObject = new JSONObject(lastLocationData);
            // Measures the distance from the stored position to the new one, with unit argument
            // 'M'; a value at or above Constants.MIN_DISTANCE_OFFSET counts as moved. A stored
            // value missing "lat" or "long" throws JSONException, which the listener catches, so
            // nothing is saved.
            Double dist = Utilities.distance(jsonObject.getDouble("lat"), jsonObject.getDouble("long"), currentLocation.getLatitude(), currentLocation.getLongitude(), 'M');
            Log.d("LocationTracker dist1", "" + dist);
            if (dist >= Constants.MIN_DISTANCE_OFFSET) {
                return true;
            }
        } else return true;
        return false;
    }
}
