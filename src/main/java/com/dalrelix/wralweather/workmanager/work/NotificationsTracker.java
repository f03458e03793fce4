/*
 * Keeps the server-side push alert registration for this device in line with the stored alert
 * choices, the stored cities and, when available, the current location. Work is queued through
 * WorkManager, either once with a WORK_TYPE input or periodically under a unique name. doWork
 * either only unregisters, or builds a JSONArray of push settings, attaches location entries to
 * each one, optionally adds the current location, and passes the result on for registration. A
 * non-empty registration first posts an unregister request and sends the register request from
 * that call's callback, so the two requests go out in that order.
 */
package com.dalrelix.wralweather.workmanager.work;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalrelix.wralweather.location.LocationManager;
import com.dalrelix.wralweather.model.AlertType;
import com.dalrelix.wralweather.model.City;
import com.dalrelix.wralweather.repository.Repo;
import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.sharedpreference.SharedPreferenceModule;
import com.dalrelix.wralweather.utils.Callback;
import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.utils.Utilities;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsTracker extends Worker {
    public static final String WORK_TYPE = "work_type";
    public static final String REGISTER_NOTIFICATION = "register_notification";
    public static final String UNREGISTER_NOTIFICATION = "unregister_notification";
    public static final String WEATHER_DATA = "weather_data";
    private Context mContext;

    /**
     * Each call enqueues a new, non-unique one-off request, so repeated calls can run several
     * registrations. The type string becomes the WORK_TYPE input that doWork reads.
     */
    public static void startNotificationsTracker(Context context, String type) {
        Log.d("OTNotificationsTracker", "Context[" + (context == null) + "]");
        if (context != null) {
            try {

                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                Data data = new Data.Builder()
                        .putString(WORK_TYPE, type)
                        .build();
                OneTimeWorkRequest notificationOneTimeWorkRequest =
                        new OneTimeWorkRequest.Builder(NotificationsTracker.class)
                                .setConstraints(constraints)
                                .setInputData(data)
                                .build();

                WorkManager.getInstance(context)
                        .enqueue(notificationOneTimeWorkRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The periodic request carries no input data, so its runs read a null WORK_TYPE and take the
     * register path.
     */
    public static void startPeriodicNotificationsTracker(Context context) {
        Log.d("PNotificationsTker", "Context[" + (context == null) + "]");
        if (context != null) {
            try {
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                PeriodicWorkRequest notificationsWorkRequest =
                        new PeriodicWorkRequest.Builder(NotificationsTracker.class, Constants.repeatIntervalForWork, TimeUnit.MILLISECONDS)
                                .addTag(Constants.NOTIFICATIONS_TRACKER)
                                .setConstraints(constraints)
                                .build();

                WorkManager.getInstance(context)
                        .enqueueUniquePeriodicWork(Constants.NOTIFICATIONS_TRACKER,
                                ExistingPeriodicWorkPolicy.REPLACE, notificationsWorkRequest);

                // get() blocks the calling thread until WorkManager returns the work list, which
                // is only logged; any exception it throws lands in the catch below.
                List<WorkInfo> workInfoList = WorkManager.getInstance(context)
                        .getWorkInfosForUniqueWork(
                                Constants.NOTIFICATIONS_TRACKER
                        ).get();
                Log.d("PNotificationsTracker","WorkInfo[" + workInfoList + "]");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopPeriodicNotificationsTracker(Context context) {
        if (context != null) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(Constants.NOTIFICATIONS_TRACKER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public NotificationsTracker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        String workType = getInputData().getString(WORK_TYPE);

        // Only an exact UNREGISTER_NOTIFICATION match unregisters; any other value, including
        // null, rebuilds and registers the settings.
        if (TextUtils.equals(workType, UNREGISTER_NOTIFICATION)) {
            unRegisterAlertsNotification(null);
        } else {
            //Add default cities and selected cities to push notification setting
            try {
                // Cities and alerts are stored as sets of Gson JSON strings. Either set may be
                // null, which the helpers treat as nothing to add.
                Set<String> keyCities = SharedPreference.getInstance(mContext).getStringSet(SharedPreferenceModule.CITIES);
                Set<String> keyAlerts = SharedPreference.getInstance(mContext).getStringSet(SharedPreferenceModule.ALERTS);
                Log.d("NotificationsTracker", "Cities[" + keyCities + "]");
                JSONArray pushSettings = preparePushSettings(keyAlerts);
                // The same array object comes back, now with each setting's "locs" filled from the
                // stored cities.
                JSONArray formattedPushSettingsWithLocations = addCitiesToPushSettings(keyCities, pushSettings);

                //Add currentLocation to push notification setting
                if (LocationManager.getInstance(mContext).isLocationEnabled()) {
                    // If location is on but no task comes back, nothing is registered in this run.
                    // With location off, the else branch registers the stored cities only.
                    Task<Location> locationTask = LocationManager.getInstance(mContext).getCurrentLocation();
                    if (locationTask != null) {
                        locationTask.addOnSuccessListener(location -> {
                            Log.d("NotificationsTracker", "OnSuccessListener[" + location + "]");
                            if (location == null) {
                                // A null fix, a failed request or a JSON error below all fall back
                                // to registering with the stored cities only.
                                registerAlertsNotification(formattedPushSettingsWithLocations);
                                return;
                            }
                            Set<String> stringSet = new LinkedHashSet<>();
                            City currentLocationCity = new City();
                            // The current location is sent as a pseudo-city with id "0" and no
                            // state, so getLocObject gives it the plain alias "your location".
                            currentLocationCity.setId_city("0");
                            currentLocationCity.setName("your location");
                            currentLocationCity.setState_abbr(null);
                            currentLocationCity.setLatitude(Double.toString(location.getLatitude()));
                            currentLocationCity.setLongitude(Double.toString(location.getLongitude()));
                            stringSet.add(new Gson().toJson(currentLocationCity, City.class));
                            try {
                                // This second pass puts the current location ahead of the stored
                                // cities in every setting's locs, because new entries are written
                                // before existing ones.
                                JSONArray updatedPushSettings = addCitiesToPushSettings(stringSet, formattedPushSettingsWithLocations);
                                registerAlertsNotification(updatedPushSettings);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("NotificationsTracker", "JSONException[" + e + "]");
                                registerAlertsNotification(formattedPushSettingsWithLocations);
                            }
                        }).addOnFailureListener(e -> {
                            Log.d("NotificationsTracker", "OnFailureListener[" + e + "]");
                            registerAlertsNotification(formattedPushSettingsWithLocations);
                        });
                    }
                } else {
                    registerAlertsNotification(formattedPushSettingsWithLocations);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Success is returned before the asynchronous location and network callbacks finish, so
        // WorkManager never sees their outcome.
        return Result.success();
    }

    //Prepare push Settings from Cities, Alerts and Alert Radar Details
    private JSONArray preparePushSettings(Set<String> alerts) throws JSONException {
        // Entry types built here are 7 for the stored hex subtypes, 3 for lightning and 5 for
        // precipitation. The array is empty when subtypes are null or "0" and no alert is enabled
        // by default.
        JSONArray pushSettings = new JSONArray();
        String subTypes = SharedPreference.getInstance(mContext).getString(SharedPreferenceModule.SUB_TYPE_HEX);
        JSONObject pushSettingItem;

        //7. Regional Weather Alerts
        if (subTypes != null && !TextUtils.equals(subTypes, "0")) {
            pushSettingItem = new JSONObject();
            pushSettingItem.put("type", 7);
            // With org.json, putting a null value removes the key, so these entries have no "locs"
            // field until addCitiesToPushSettings sets one.
            pushSettingItem.put("locs", null);
            pushSettingItem.put("subTypes", subTypes);
            pushSettings.put(pushSettingItem);
        }

        //Add Alert Features
        if (alerts != null && alerts.size() > 0) {
            Object[] objects = alerts.toArray();
            for (int i = 0; i < objects.length; i++) {
                Gson gson = new Gson();
                AlertType alertType = gson.fromJson(objects[i].toString(), AlertType.class);
                if (alertType != null && alertType.getEnabledByDefault()) {
                    // An alert with both flags set yields only the lightning entry, because
                    // precipitation is checked in the else branch. Alerts not enabled by default
                    // are skipped.
                    if (alertType.getLightningAlerts() != null && alertType.getLightningAlerts()) {
                        pushSettingItem = new JSONObject();
                        pushSettingItem.put("type", 3);
                        pushSettingItem.put("locs", null);
                        pushSettingItem.put("maxRange", alertType.getMaxRange());
                        pushSettings.put(pushSettingItem);
                    } else if (alertType.getPrecipitationAlerts() != null && alertType.getPrecipitationAlerts()) {
                        pushSettingItem = new JSONObject();
                        pushSettingItem.put("type", 5);
                        pushSettingItem.put("locs", null);
                        pushSettingItem.put("maxRange", alertType.getMaxRange());
                        pushSettingItem.put("minDbz", alertType.getMinDbz());
                        pushSettings.put(pushSettingItem);
                    }
                }
            }
        }
        return pushSettings;
    }

    /**
     * For every setting, a fresh locs array is built from all the cities, any existing locs are
     * appended after them, and the result replaces the old array. Example: a setting with locs [A,
     * B] and a city set {C} ends with [C, A, B]. A null or empty city set leaves the settings
     * untouched.
     */
    private JSONArray addCitiesToPushSettings(Set<String> keyCities, JSONArray pushSettings) throws JSONException {
        if (keyCities != null && keyCities.size() > 0) {
            Object[] cities = keyCities.toArray();
            for (int i = 0; i < pushSettings.length(); i++) {
                // A new array is built for each setting, so no two settings share one JSONArray.
                JSONArray locsArray = new JSONArray();
                for (Object cityJson : cities) {
                    Gson gson = new Gson();
                    City city = gson.fromJson(cityJson.toString(), City.class);
                    locsArray.put(getLocObject(city));
                }

                // Locs from an earlier call, such as the stored cities before the current location
                // is added, are kept after the new entries.
                if (pushSettings.getJSONObject(i).has("locs") && pushSettings.getJSONObject(i).get("locs") != null) {
                    JSONArray locs = pushSettings.getJSONObject(i).getJSONArray("locs");
                    for (int j = 0; j < locs.length(); j++) {
                        locsArray.put(locs.get(j));
                    }
                    pushSettings.getJSONObject(i).put("locs", locsArray);
                } else {
                    pushSettings.getJSONObject(i).put("locs", locsArray);
                }
            }
        }
        return pushSettings;
    }

    /**
     * Builds one location entry with id, alias and numeric lat/lng. Example: name "Springfield"
     * with state "IL" gives the alias "Springfield, IL"; a null state gives just the name.
     */
    private JSONObject getLocObject(City city) throws JSONException {
        JSONObject locObject = new JSONObject();
        locObject.put("id", city.getId_city());
        if (city.getState_abbr() == null) {
            locObject.put("alias", city.getName());
        } else {
            locObject.put("alias", city.getName() + ", " + city.getState_abbr());
        }
        // City holds latitude and longitude as strings; they are sent as numbers.
        locObject.put("lat", Double.parseDouble(city.getLatitude()));
        locObject.put("lng", Double.parseDouble(city.getLongitude()));
        return locObject;
    }

    /**
     * 1. Unregister for Weather Notifications
     * 2. Register for Alerts Notifications
     */
    private void registerAlertsNotification(JSONArray pushSettings) {
        // An empty settings array sends nothing at all, not even the unregister request. Example:
        // no alert enabled by default and subtypes "0" give an empty array.
        if (pushSettings != null && pushSettings.length() != 0){
            // Registration is sent only from the unregister callback, which runs after the
            // unregister request succeeds or fails, so the server receives the unregister first.
            unRegisterAlertsNotification(() -> {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("pushSettings", pushSettings);
                    payload.put("pcl", 3);
                    payload.put("plv", 4);
                    payload.put("deviceId", Utilities.getDeviceId(mContext));
                    payload.put("siteCode", "<SITE_CODE>");
                    // If getString returns null because no FCM token is stored, org.json drops the
                    // "address" key instead of sending a null value.
                    payload.put("address", SharedPreference.getInstance(mContext).getString(SharedPreferenceModule.FCM_TOKEN));
                    Log.d("NotificationsTracker", "payload [" + payload + "]");
                    Repo.getInstance(mContext).post(Constants.REGISTER_WEATHER_API, payload, response -> {
                        Log.d("NotificationsTracker", "registerAlertsNotification response[" + response + "]");
                    }, error -> Log.d("NotificationsTracker", "registerAlertsNotification Error[" + error.toString() + "]"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Posts the fixed unregister push settings from Constants. A given callback runs on success,
     * on a network error and when building the payload fails, so a following registration does not
     * depend on the unregister outcome.
     */
    private void unRegisterAlertsNotification(Callback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("pcl", 3);
            payload.put("plv", 4);
            payload.put("siteCode", "<SITE_CODE>");
            payload.put("deviceId", Utilities.getDeviceId(mContext));
            payload.put("address", SharedPreference.getInstance(mContext).getString(SharedPreferenceModule.FCM_TOKEN));
            payload.put("pushSettings", new JSONArray(Constants.UNREGISTER_WEATHER_API_PUSH_SETTING_PAYLOAD));
            Repo.getInstance(mContext).post(Constants.UNREGISTER_WEATHER_API, payload, response -> {
                Log.d("NotificationsTracker", "unregisterAlertsNotification response[" + response + "]");
                if (null != callback) {
                    callback.call();
                }
            }, error -> {
                Log.d("NotificationsTracker", "unregisterAlertsNotification Error[" + error.toString() + "]");
                if (null != callback) {
                    callback.call();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.call();
            }
        }
    }
}
