/*
 * Gives React Native its host, built once per application object; the package list it serves holds
 * exactly one SharedPreferencePackage.
 */
package com.dalrelix.wralweather;

import android.app.Application;

import com.dalrelix.wralweather.sharedpreference.SharedPreferencePackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The application: its React Native host serves the app's own bridge package.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Created with the application and kept in a final field, so every getReactNativeHost call
     * returns this same host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new SharedPreferencePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
