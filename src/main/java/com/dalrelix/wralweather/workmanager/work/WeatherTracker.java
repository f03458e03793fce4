/*
 * Schedules and runs a background WorkManager job that fetches weather for the saved default city
 * and caches the JSON response in shared preferences, and offers static readers that pull current
 * and daily observations out of that cache. The start methods enqueue a one-time request or a
 * uniquely named periodic request, both held until the network is connected. doWork reads the
 * default city and either resolves the device location first or queries by city id, then blocks on
 * a latch until the asynchronous lookup or request reports through finish. A stored response
 * refreshes the widgets and yields success, while every failure path yields retry.
 */
package com.dalrelix.wralweather.workmanager.work;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalrelix.wralweather.location.LocationManager;
import com.dalrelix.wralweather.model.City;
import com.dalrelix.wralweather.repository.Repo;
import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.sharedpreference.SharedPreferenceModule;
import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.widgets.BaseAppWidgetProvider;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherTracker extends Worker {

    private Context mContext;
    // Counted down when the lookup or request that doWork started has ended; result tells how.
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Defaults to success so that doWork returns success when nothing was started: no default
     * city, location disabled, or no location task. It is written from callback threads and read
     * by the worker thread after the latch opens.
     */
    private volatile Result result = Result.success();
    public static final String WEATHER_DATA = "weather_data";
    /**
     * A null context does nothing, and any exception is printed and swallowed, so callers never
     * see a scheduling failure.
     */
    public static void startWeatherTracker(Context context){
        Log.d("OneTimeWeatherTracker", "Context["+(context==null)+"]");
        try{
            if(context!=null){
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WeatherTracker.class).setConstraints(constraints).build();
                WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void startPeriodicWeatherTracker(Context context){
        Log.d("PeriodicWeatherTracker", "Context["+(context==null)+"]");
        try{
            if(context!=null){
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                // The interval is read from Constants as milliseconds, and the same
                // Constants.WEATHER_TRACKER value serves as both tag and unique work name.
                PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(WeatherTracker.class, Constants.repeatIntervalForWork, TimeUnit.MILLISECONDS).addTag(Constants.WEATHER_TRACKER)
                        .setConstraints(constraints).build();
                // REPLACE cancels any periodic work already under this name before scheduling the
                // new request, so repeated calls restart the schedule instead of stacking copies.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(Constants.WEATHER_TRACKER, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
                // get() blocks the calling thread until the work-info future completes, and its
                // exceptions fall into the catch below.
                Log.d("PeriodicWeatherTracker", "WorkInfo["+ WorkManager.getInstance(context).getWorkInfosForUniqueWork(Constants.WEATHER_TRACKER).get()+"]");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void stopPeriodicWeatherTracker(Context context){
        try{
            if(context!=null){
                // Cancels by the unique name from startPeriodicWeatherTracker, so requests
                // enqueued by startWeatherTracker carry no such name and are not affected.
                WorkManager.getInstance(context).cancelUniqueWork(Constants.WEATHER_TRACKER);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads two cached shapes. Without a top-level "data" key it takes the "currentObservations"
     * object directly, and with it, the first element of data.currentObservations. It returns null
     * when nothing is cached, the array is empty, or parsing throws.
     */
    public static JSONObject getCurrentObservations(Context context){
        JSONObject currentObservation = null;
        String data = SharedPreference.getInstance(context).getString(WEATHER_DATA);
        if(data!=null){
            try{
                JSONObject weatherData = new JSONObject(data);
                if(!weatherData.has("data")){
                    currentObservation = weatherData.getJSONObject("currentObservations");
                }else{
                    JSONArray currentObservations = weatherData.getJSONObject("data").getJSONArray("currentObservations");
                    if(currentObservations.length()>0){
                        currentObservation=currentObservations.getJSONObject(0);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return currentObservation;
    }

    /**
     * Without "data" it returns forecast.daily, and otherwise data.forecasts[0].forecastDetails.
     * An empty details array yields null, and an empty forecasts array throws a JSONException that
     * is caught, also yielding null.
     */
    public static JSONArray getDailyObservations(Context context){
        JSONArray dailyObservation = null;
        String data = SharedPreference.getInstance(context).getString(WEATHER_DATA);
        if(data!=null){
            try{
                JSONObject weatherData = new JSONObject(data);
                if(!weatherData.has("data")){
                    dailyObservation = weatherData.getJSONObject("forecast").getJSONArray("daily");
                }else{
                    JSONArray forecasts = weatherData.getJSONObject("data").getJSONArray("forecasts");
                    JSONArray forecastDetails = forecasts.getJSONObject(0).getJSONArray("forecastDetails");
                    if(forecastDetails.length()>0){
                        dailyObservation=forecastDetails;
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return dailyObservation;
    }

    public WeatherTracker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        String defaultCity = SharedPreference.getInstance(mContext).getString(SharedPreferenceModule.DEFAULT_CITY);
        Log.d("WeatherTracker", "Default City["+defaultCity+"]");
        boolean started = false;
        if(defaultCity!=null){
            City city = new Gson().fromJson(defaultCity, City.class);
            // Held in an AtomicReference so the location callback can replace the default
            // "city=<id>" query.
            AtomicReference<String> search = new AtomicReference<>("city=" + city.getId_city());
            // City id "0" stands for the device's current location
            if(TextUtils.equals(city.getId_city(), "0")){
                if(LocationManager.getInstance(mContext).isLocationEnabled()){
                    Task<Location> locationTask = LocationManager.getInstance(mContext).getCurrentLocation();
                    // Tracks whether a callback will count down the latch, so that when it stays
                    // false doWork returns at once instead of waiting forever.
                    started = locationTask != null;
                    if(locationTask!=null)
                        locationTask.addOnSuccessListener(location -> {
                            if(location!=null){
                                Log.d("LocationTracker", "location"+location.toString());
                                // For latitude 35.78 and longitude -78.64, the query becomes
                                // "latlon=35.78:-78.64", which is sent to the search endpoint
                                // rather than the forecast one.
                                search.set("latlon=" + location.getLatitude()+":"+location.getLongitude());
                                fetchWeatherData("https://api.weather.example/v0/weather/search",search.get());
                            } else {
                                // A null location ends the work with retry, the same as a failed
                                // lookup.
                                finish(Result.retry());
                            }
                        }).addOnFailureListener(e -> {
                            Log.d("LocationTracker", "location"+e.toString());
                            finish(Result.retry());
                        });
                }
            }
            else {
                started = true;
                fetchWeatherData("https://api.weather.example/v0/weather/forecast",search.get());
            }
        }

        // The work ends only once the location lookup and the request started above have ended,
        // and a failure of either asks WorkManager to retry.
        try {
            // The wait has no timeout, so it relies on every started path eventually reaching
            // finish.
            if(started)
                done.await();
        } catch (InterruptedException e) {
            // An interruption returns retry directly, leaving any pending callback to write an
            // outcome that is no longer read.
            return Result.retry();
        }
        return result;
    }

    private void finish(Result outcome){
        // The result is set before countDown so it is already in place when await returns in
        // doWork.
        result = outcome;
        done.countDown();
    }

    private void fetchWeatherData(String API, String search){
        Repo.getInstance(mContext).get(API,search,
                response -> {
                    // Overwrites the previous cache that getCurrentObservations and
                    // getDailyObservations read, and the widgets are refreshed only after this
                    // write so they see the new data.
                    SharedPreference.getInstance(mContext).setString(WEATHER_DATA, response.toString());
                    BaseAppWidgetProvider.refreshWidgets(mContext);
                    finish(Result.success());
                },
                error->{
                    Log.d("WeatherTracker", "Error["+error.toString()+"]");
                    finish(Result.retry());
                });

    }
}
