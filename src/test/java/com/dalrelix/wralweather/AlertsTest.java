/*
 * Drives the alert features through the bridge and the trackers in Robolectric, then uses
 * Host.settle to poll the subscription service or the stored preferences until they show the
 * expected state. Each test runs under its own device id, so the service's holding, a JSON object
 * keyed by device, shows only that test's registrations. Registration work tagged with
 * NotificationsTracker is waited out before the details are read.
 */
package com.dalrelix.wralweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalrelix.wralweather.location.LocationManager;
import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.start.Host;
import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.workmanager.work.LocationTracker;
import com.dalrelix.wralweather.workmanager.work.NotificationsTracker;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import stubserver.SubscriptionService;

public class AlertsTest extends AppTestBase {
    /**
     * One alert type as the bridge receives it: an array holding one object, with a maxRange of
     * 10, the value later expected under type 3.
     */
    private static final String LIGHTNING = "[{\"caption\":\"Lightning\",\"enabledByDefault\":true,\"lightningAlerts\":true,\"maxRange\":10}]";
    private String deviceId;

    @Before
    public void ownDevice() {
        // Because nanoTime differs between tests, registrations left in the service by an earlier
        // test never match this device.
        deviceId = "device-" + System.nanoTime();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** The service's subscriptions by type for this test's device; empty when it holds none. */
    private JSONObject held() {
        try {
            // A device with no entry yields an empty object, so length() checks read 0 instead of
            // throwing.
            JSONObject device = new JSONObject(SubscriptionService.holding()).optJSONObject(deviceId);
            return device == null ? new JSONObject() : device.getJSONObject("types");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void registrationsDone() {
        // First waits up to 10 s for every registration job to finish, then waits a further second
        // on a condition that never holds, so replies still in flight have time to land.
        Host.settle(() -> Host.states(WorkManager.getInstance(app()).getWorkInfosByTag(NotificationsTracker.class.getName()))
                .stream().allMatch(WorkInfo.State::isFinished), 10000);
        Host.settle(() -> false, 1000);
    }

    @Test
    public void registersTypesForCitiesAndYourLocation() throws Exception {
        // The fix comes before launch, so the registrations include a your-location entry
        // alongside the two cities.
        Host.fix(35.7796, -78.6382);
        Host.launch(null);
        Host.call("setFCMToken", "[\"token-1\"]");
        Host.call("addAlertCity", "[" + RALEIGH + "]");
        Host.call("addAlertCity", "[" + city("2", "Durham", "35.9940", "-78.8986") + "]");
        Host.call("addAlertType", LIGHTNING);
        Host.call("addAlertType", "[{\"caption\":\"Rain\",\"enabledByDefault\":true,\"precipitationAlerts\":true,\"maxRange\":25,\"minDbz\":40}]");
        Host.call("setAlertSubTypeHex", "[\"1F\"]");
        // The service can show all three types before the last job ends, hence registrationsDone
        // before the details are read.
        assertTrue(Host.settle(() -> held().length() == 3 && held().toString().contains("1F"), 20000));
        registrationsDone();
        JSONObject types = held();
        assertEquals(10, types.getJSONObject("3").getInt("maxRange"));
        assertEquals(40, types.getJSONObject("5").getInt("minDbz"));
        assertEquals("1F", types.getJSONObject("7").getString("subTypes"));
        for (String type : new String[]{"3", "5", "7"}) {
            String locs = types.getJSONObject(type).getJSONArray("locs").toString();
            // Every type carries all three locations, and each city appears as its name plus
            // state_abbr, as in Raleigh, NC.
            assertTrue(locs, locs.contains("\"your location\"") && locs.contains("Raleigh, NC") && locs.contains("Durham, NC"));
        }
        assertTrue(SubscriptionService.holding().contains("\"address\":\"token-1\""));
    }

    @Test
    public void emptySettingsSendNothingAndDisablingOnlyUnregisters() throws Exception {
        Host.launch(null);
        Host.call("addAlertType", LIGHTNING);
        assertTrue(Host.settle(() -> held().has("3"), 20000));
        registrationsDone();
        Host.call("removeAlertType", LIGHTNING);
        Host.call("addAlertType", "[{\"caption\":\"Rain\",\"enabledByDefault\":false,\"precipitationAlerts\":true,\"maxRange\":25}]");
        registrationsDone();
        // With lightning removed and rain disabled by default, no enabled type remains. The test
        // expects nothing to be sent, so the earlier registration under 3 is still held.
        assertEquals("[\"3\"]", held().names().toString());
        Host.call("setAlertsEnabled", "[false]");
        // Turning alerts off is the one step in this test that empties the device's entry.
        assertTrue(Host.settle(() -> held().length() == 0, 20000));
    }

    @Test
    public void locationTrackerStoresAMoveOfTenMilesOrMore() throws Exception {
        // The stored start point is Raleigh, and the first fix is about 0.07 degrees of latitude
        // north, roughly 4.9 miles, so the stored point must not change.
        SharedPreference.getInstance(app()).setString(LocationTracker.CURRENT_LOCATION, "{\"lat\":35.7796,\"long\":-78.6382}");
        Host.fix(35.85, -78.6382);
        LocationTracker.startLocationTracker(app());
        Host.settle(() -> false, 1500);
        assertTrue(pref(LocationTracker.CURRENT_LOCATION).contains("35.7796"));
        // Durham is about 14.8 miles north and 14.6 miles west of Raleigh, some 20.8 miles in all,
        // so this fix must replace the stored point.
        Host.fix(35.994, -78.8986);
        LocationTracker.startLocationTracker(app());
        assertTrue(Host.settle(() -> pref(LocationTracker.CURRENT_LOCATION).contains("35.994"), 10000));
        LocationTracker.stopWeatherTracker(app());
        assertTrue(cancelled(Constants.LOCATION_TRACKER));
    }

    @Test
    public void alertListsFollowRemoveAndReset() throws Exception {
        Host.launch(null);
        Host.call("addAlertCity", "[" + RALEIGH + "]");
        Host.call("removeAlertCity", "[" + RALEIGH + "]");
        assertTrue(SharedPreference.getInstance(app()).getStringSet("cities").isEmpty());
        Host.call("addAlertType", LIGHTNING);
        Host.call("resetAlertTypes", "[[{\"caption\":\"A\",\"enabledByDefault\":true,\"maxRange\":1},"
                + "{\"caption\":\"B\",\"enabledByDefault\":false,\"maxRange\":2}]]");
        // The stored set has no fixed order, so a TreeSet sorts it. Each stored string lists
        // caption, maxRange and enabledByDefault in that order, whatever the input order.
        assertEquals("[{\"caption\":\"A\",\"maxRange\":1,\"enabledByDefault\":true}, "
                + "{\"caption\":\"B\",\"maxRange\":2,\"enabledByDefault\":false}]",
                new TreeSet<>(SharedPreference.getInstance(app()).getStringSet("alerts")).toString());
        // The argument is an array holding an empty array, so the reset leaves no alert types.
        Host.call("resetAlertTypes", "[[]]");
        assertTrue(SharedPreference.getInstance(app()).getStringSet("alerts").isEmpty());
    }

    @Test
    public void locationManagerTracksForTheCallerUntilStopped() {
        List<Location> seen = new ArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                seen.add(result.getLastLocation());
            }
        };
        LocationManager.getInstance(app()).startLocationTracking(callback);
        Host.fix(35.7796, -78.6382);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        LocationManager.getInstance(app()).stopLocationTracking(callback);
        // Eleven minutes of looper time pass after stopping, so a fix set afterwards must never
        // reach the stopped callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Host.fix(36.4622, -116.8669);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        // With location turned off, getCurrentLocation must return null rather than the last fix.
        Host.locationEnabled(false);
        assertNull(LocationManager.getInstance(app()).getCurrentLocation());
    }

    @Test
    public void periodicNotificationsTrackerStartsAndStops() {
        NotificationsTracker.startPeriodicNotificationsTracker(app());
        assertTrue(scheduled(Constants.NOTIFICATIONS_TRACKER));
        NotificationsTracker.stopPeriodicNotificationsTracker(app());
        assertTrue(cancelled(Constants.NOTIFICATIONS_TRACKER));
    }
}
