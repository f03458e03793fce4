/*
 * Hands React Native its native modules: each createNativeModules call builds one new
 * SharedPreferenceModule bound to the given context, in an unmodifiable one-element list.
 */
package com.dalrelix.wralweather.sharedpreference;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The app's React Native package: it creates the "SharedPreference" bridge module.
 */
public class SharedPreferencePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new SharedPreferenceModule(reactContext));
    }
}
