/*
 * Hosts the React Native UI and records how the app was opened. Each launch or new intent copies
 * its "from_alerts" extra into shared preferences, where the bridge module's getIsFromAlert can
 * read it back. onCreate also prepares the Cast context and starts location tracking.
 * Configuration changes are rebroadcast as an intent with the action "onConfigurationChanged".
 */
package com.dalrelix.wralweather;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.sharedpreference.SharedPreferenceModule;
import com.dalrelix.wralweather.workmanager.work.LocationTracker;
import com.facebook.react.ReactActivity;
import com.google.android.gms.cast.framework.CastContext;

import javax.annotation.Nullable;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "WRAL Weather";
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the activity never restores state saved by
        // a previous instance.
        super.onCreate(null);
        // getStringExtra returns null when the extra is absent, and storing null removes the key,
        // so a plain launch clears an earlier alert uri.
        String uri = getIntent().getStringExtra("from_alerts");
        Log.d("Alert uri", "onCreate: put extra "+uri);
        SharedPreference.getInstance(MainActivity.this).setString(SharedPreferenceModule.FROM_ALERTS,uri);
        // Called only to set up the shared Cast context; the returned instance is not kept.
        CastContext.getSharedInstance(this);
        LocationTracker.startLocationTracker(getApplicationContext());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("Alert uri", "onNewIntent1: "+intent.getData());
        // Without setIntent, getIntent would still return the original launch intent and the stale
        // extra would be stored.
        setIntent(intent);
        Log.d("Alert uri", "onNewIntent: "+getIntent().getStringExtra("from_alerts"));
        String uri = getIntent().getStringExtra("from_alerts");
        SharedPreference.getInstance(MainActivity.this).setString(SharedPreferenceModule.FROM_ALERTS,uri);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration is Parcelable, so it travels as an extra to any receiver registered for
        // this action.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }
}
