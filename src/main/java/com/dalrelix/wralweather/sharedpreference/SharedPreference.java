/*
 * Gives one shared access point to the app's default SharedPreferences. Every write uses commit(),
 * so it is stored before the method returns and blocks the calling thread. Getters return null,
 * false or an empty set for missing keys.
 */
package com.dalrelix.wralweather.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class SharedPreference {
    private static SharedPreference instance;
    SharedPreferences defaultSharedPreferences;
    private SharedPreference(Context context){
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static SharedPreference getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreference(context);
        }
        return instance;
    }
    public void setString(String key,String value){
        // A null value removes the key, which is how MainActivity clears the alert uri.
        defaultSharedPreferences.edit().putString(key,value).commit();
    }
    public void setStringSet(String key, Set<String> value){
        defaultSharedPreferences.edit().putStringSet(key,value).commit();
    }
    public String getString(String key){
        // Returns null when the key is missing or was removed.
        return defaultSharedPreferences.getString(key,null);
    }
    public Set<String> getStringSet(String key){
        // Copy so callers can modify the set and store it back
        return new LinkedHashSet<>(defaultSharedPreferences.getStringSet(key,new LinkedHashSet<>()));
    }
    public void setBoolean(String key, boolean value){
        defaultSharedPreferences.edit().putBoolean(key,value).commit();
    }
    public void clearAllData(){
        // Removes every key, including the FCM token, the alert settings and the notification
        // sound.
        defaultSharedPreferences.edit().clear().commit();
    }
    public boolean getBoolean(String key){
        // A missing key reads as false, so alerts count as disabled until enabled explicitly.
        return defaultSharedPreferences.getBoolean(key,false);
    }
}
