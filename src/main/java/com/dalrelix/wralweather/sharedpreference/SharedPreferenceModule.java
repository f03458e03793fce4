/*
 * Exposes settings storage to JavaScript as the native module "SharedPreference", and starts
 * background work when settings change. Cities and alert types arrive as maps. They become City or
 * AlertType objects and are serialized with Gson into JSON strings kept in string sets, so add and
 * remove match by exact text. Changes to the alert cities, alert types, subtype hex or alert
 * toggle start NotificationsTracker to register or unregister. Setting the default city starts
 * WeatherTracker. resetAllData wipes every preference, then unregisters and stops both periodic
 * trackers.
 */
package com.dalrelix.wralweather.sharedpreference;

import android.text.TextUtils;
import android.util.Log;

import com.dalrelix.wralweather.model.AlertType;
import com.dalrelix.wralweather.model.City;
import com.dalrelix.wralweather.workmanager.work.NotificationsTracker;
import com.dalrelix.wralweather.workmanager.work.WeatherTracker;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;

import java.util.LinkedHashSet;
import java.util.Set;

public class SharedPreferenceModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mContext;
    public static final String CITIES = "cities";
    public static final String DEFAULT_CITY = "default_city";
    public static final String FROM_ALERTS = "from_alerts";
    public static final String ALERTS = "alerts";
    public static final String HAS_ALERTS = "has_alerts";
    public static final String CURRENT_LOCATION_ALERT = "current_location_alert";
    public static final String IS_ALERTS_ENABLED = "is_alerts_enabled";
    public static final String SUB_TYPE_HEX = "sub_type_hex";
    public static final String FCM_TOKEN = "fcm_token";
    public static final String NOTIFICATION_SOUND = "notification_sound";

    SharedPreferenceModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    /**
     * Blocking synchronous methods run on the JavaScript call and return their value directly, not
     * through a Promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getIsFromAlert() {
        // Returns null when MainActivity last stored no alert uri.
        return SharedPreference.getInstance(mContext).getString(FROM_ALERTS);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getFavouriteLocationHasAlert() {
        return SharedPreference.getInstance(mContext).getString(CURRENT_LOCATION_ALERT);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setIsFromAlert(String uri){
        SharedPreference.getInstance(mContext).setString(FROM_ALERTS,uri);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setDefaultCity(ReadableMap obj){
        City city =prepareCity(obj);
        // The whole default city is replaced by this one JSON string; there is only ever one.
        String jsonString = new Gson().toJson(city, City.class);
        SharedPreference.getInstance(mContext).setString(DEFAULT_CITY, jsonString);
        WeatherTracker.startWeatherTracker(mContext);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void addAlertCity(ReadableMap obj){
        City city =prepareCity(obj);
        String jsonString = new Gson().toJson(city, City.class);
        // Adding identical JSON changes nothing. A city differing in any field, for example
        // similarity, becomes a separate entry.
        Set<String> citiesSet = SharedPreference.getInstance(mContext).getStringSet(CITIES);
        citiesSet.add(jsonString);
        SharedPreference.getInstance(mContext).setStringSet(CITIES,citiesSet);
        NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.REGISTER_NOTIFICATION);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void removeAlertCity(ReadableMap obj){
        City city =prepareCity(obj);
        String jsonString = new Gson().toJson(city, City.class);
        Set<String> citiesSet = SharedPreference.getInstance(mContext).getStringSet(CITIES);
        // Removes an entry only if all eight fields produce the same JSON as when the city was
        // added; otherwise the set is unchanged but the tracker still starts.
        citiesSet.remove(jsonString);
        SharedPreference.getInstance(mContext).setStringSet(CITIES,citiesSet);
        NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.REGISTER_NOTIFICATION);
    }
    private City prepareCity(ReadableMap obj){
        // The same map values always yield the same City, and so the same JSON, which add and
        // remove depend on.
        City city = new City();
        city.setId_city(obj.getString("id_city"));
        city.setId_state(obj.getString("id_state"));
        city.setState_abbr(obj.getString("state_abbr"));
        city.setName(obj.getString("name"));
        city.setState(obj.getString("state"));
        city.setLatitude(obj.getString("latitude"));
        city.setLongitude(obj.getString("longitude"));
        city.setSimilarity(obj.getInt("similarity"));
        return city;
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void addAlertType(ReadableMap obj){
        AlertType alertType =prepareAlertType(obj);
        String jsonString = new Gson().toJson(alertType, AlertType.class);
        Set<String> alertTypeSet = SharedPreference.getInstance(mContext).getStringSet(ALERTS);
        alertTypeSet.add(jsonString);
        SharedPreference.getInstance(mContext).setStringSet(ALERTS,alertTypeSet);
        NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.REGISTER_NOTIFICATION);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void removeAlertType(ReadableMap obj){
        AlertType alertType =prepareAlertType(obj);
        String jsonString = new Gson().toJson(alertType, AlertType.class);
        Set<String> alertTypeSet = SharedPreference.getInstance(mContext).getStringSet(ALERTS);
        alertTypeSet.remove(jsonString);
        SharedPreference.getInstance(mContext).setStringSet(ALERTS,alertTypeSet);
        NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.REGISTER_NOTIFICATION);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void resetAlertTypes(ReadableArray alertTypesArray){
        // Builds a fresh set, so the given array replaces the stored alert types instead of
        // merging with them; unlike add and remove, no tracker is started.
        Set<String> alertTypeSet = new LinkedHashSet<>();
        for(int i=0;i<alertTypesArray.size();i++) {
            AlertType alertType = prepareAlertType(alertTypesArray.getMap(i));
            String jsonString = new Gson().toJson(alertType, AlertType.class);
            alertTypeSet.add(jsonString);
        }
        // Written after the loop, so an empty array clears the stored alert types.
        SharedPreference.getInstance(mContext).setStringSet(ALERTS,alertTypeSet);
    }
    private AlertType prepareAlertType(ReadableMap obj){
        // caption, enabledByDefault and maxRange are read without checking for the key. The three
        // optional keys are set only when present. For example, {caption "X", enabledByDefault
        // true, maxRange 50} and the same map plus lightningAlerts false give different JSON
        // strings, so they are stored as distinct entries.
        AlertType alertType = new AlertType();
        alertType.setCaption(obj.getString("caption"));
        alertType.setEnabledByDefault(obj.getBoolean("enabledByDefault"));
        if(obj.hasKey("lightningAlerts"))
        alertType.setLightningAlerts(obj.getBoolean("lightningAlerts"));
        if(obj.hasKey("precipitationAlerts"))
        alertType.setPrecipitationAlerts(obj.getBoolean("precipitationAlerts"));
        alertType.setMaxRange(obj.getInt("maxRange"));
        if(obj.hasKey("minDbz"))
            alertType.setMinDbz(obj.getInt("minDbz"));
        return alertType;
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setAlertsEnabled(boolean hasAlerts){
        // true starts a REGISTER_NOTIFICATION run and false starts UNREGISTER_NOTIFICATION.
        SharedPreference.getInstance(mContext).setBoolean(IS_ALERTS_ENABLED,hasAlerts);
        if(hasAlerts)
            NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.REGISTER_NOTIFICATION);
        else
            NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.UNREGISTER_NOTIFICATION);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setAlertSubTypeHex(String hex){
        Log.d("SharedPreferenceModule", hex);
        // TextUtils.equals treats two nulls as equal, so sending the same hex twice neither writes
        // again nor re-registers.
        if(!TextUtils.equals(hex,SharedPreference.getInstance(mContext).getString(SUB_TYPE_HEX))){
            SharedPreference.getInstance(mContext).setString(SUB_TYPE_HEX, hex);
            NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.REGISTER_NOTIFICATION);
        }
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setFCMToken(String token){
        Log.d("SharedPreferenceModule", "setFCMToken");
        // The token is stored only when it changes, and no notification work is started here.
        if(!TextUtils.equals(token,SharedPreference.getInstance(mContext).getString(FCM_TOKEN))){
            SharedPreference.getInstance(mContext).setString(FCM_TOKEN, token);
        }
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setNotificationSound(String sound){
        Log.d("SharedPreferenceModule",sound);
        SharedPreference.getInstance(mContext).setString(NOTIFICATION_SOUND,sound);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setFavouriteLocationHasAlert(String value){
        Log.d("SharedPreferenceM alert",value);
        SharedPreference.getInstance(mContext).setString(CURRENT_LOCATION_ALERT, value);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void resetAllData(){
        Log.d("SharedPreferenceModule","resetAllData");
        // Clears everything first, then starts the unregister work and cancels the periodic
        // notification and weather trackers.
        SharedPreference.getInstance(mContext).clearAllData();
        NotificationsTracker.startNotificationsTracker(mContext, NotificationsTracker.UNREGISTER_NOTIFICATION);
        NotificationsTracker.stopPeriodicNotificationsTracker(mContext);
        WeatherTracker.stopPeriodicWeatherTracker(mContext);
    }
    @Override
    public String getName() {
        return "SharedPreference";
    }

}
