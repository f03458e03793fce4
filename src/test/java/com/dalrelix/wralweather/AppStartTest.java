/*
 * Checks what start-up and the bridge do: the from_alerts extra taken from a launch or a new
 * intent, the location tracker's schedule, the configuration broadcast on rotation, the values
 * stored through bridge calls, and what resetAllData clears and cancels.
 */
package com.dalrelix.wralweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;

import com.dalrelix.wralweather.start.Host;
import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.workmanager.work.NotificationsTracker;
import com.dalrelix.wralweather.workmanager.work.WeatherTracker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class AppStartTest extends AppTestBase {

    @Test
    public void launchRecordsFromAlertsAndSchedulesLocationTracker() throws Exception {
        // The extra is passed as the string true and read back unchanged through getIsFromAlert.
        Host.launch("true");
        assertEquals("true", Host.call("getIsFromAlert", "[]"));
        assertTrue(scheduled(Constants.LOCATION_TRACKER));
        // A later launch without the extra overwrites the flag, so the earlier true does not
        // stick.
        Host.launch(null);
        assertNull(Host.call("getIsFromAlert", "[]"));
    }

    @Test
    public void newIntentRecordsItsExtra() throws Exception {
        ActivityController<MainActivity> activity = Host.launch(null);
        // A new intent delivered to the running activity records its extra just as a launch does.
        activity.newIntent(new Intent(app(), MainActivity.class).putExtra("from_alerts", "true"));
        assertEquals("true", Host.call("getIsFromAlert", "[]"));
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> activity = Host.launch(null);
        List<Configuration> seen = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getParcelableExtra("newConfig"));
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_EXPORTED);
        Host.rotate(activity);
        // The broadcast is delivered on the main looper, so the looper is idled before counting.
        // One rotation must give exactly one broadcast, carrying the landscape configuration.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, seen.get(0).orientation);
    }

    @Test
    public void bridgeStoresTokenSoundAndAlertFlag() throws Exception {
        Host.launch(null);
        Host.call("setFCMToken", "[\"token-1\"]");
        Host.call("setNotificationSound", "[\"chime\"]");
        Host.call("setFavouriteLocationHasAlert", "[\"1\"]");
        assertEquals("token-1", pref("fcm_token"));
        assertEquals("chime", pref("notification_sound"));
        // The alert flag is read back through the bridge, while the token and the sound are read
        // from the preference store.
        assertEquals("1", Host.call("getFavouriteLocationHasAlert", "[]"));
    }

    @Test
    public void resetAllDataClearsPreferencesAndCancelsTrackers() throws Exception {
        Host.launch(null);
        Host.call("setFCMToken", "[\"token-1\"]");
        WeatherTracker.startPeriodicWeatherTracker(app());
        NotificationsTracker.startPeriodicNotificationsTracker(app());
        // Both trackers are started first, so the reset has scheduled work to cancel.
        Host.call("resetAllData", "[]");
        assertNull(pref("fcm_token"));
        assertTrue(cancelled(Constants.WEATHER_TRACKER));
        assertTrue(cancelled(Constants.NOTIFICATIONS_TRACKER));
    }
}
