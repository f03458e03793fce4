/*
 * Before each test, nulls by reflection the static singletons of the preference store, repository,
 * location manager, WorkManager and AndroidX Startup, then boots the host, so every test builds
 * these objects anew. After each test, cancels all work and every queued network request and tears
 * down Glide.
 */
package com.dalrelix.wralweather;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.dalrelix.wralweather.location.LocationManager;
import com.dalrelix.wralweather.repository.Repo;
import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Each test starts a fresh app in its host: the singletons of the app and its libraries that
 * outlive a test in this JVM are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Raleigh as the JSON the bridge takes, reused by tests as the default city and as an alert
     * city.
     */
    static final String RALEIGH = city("1", "Raleigh", "35.7796", "-78.6382");

    @Before
    public void boot() throws Exception {
        // Each name must match a declared static field exactly; after a rename, getDeclaredField
        // throws and every test fails in setup.
        clear(SharedPreference.class, "instance");
        clear(Repo.class, "instance");
        clear(LocationManager.class, "locationManager");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(AppInitializer.class, "sInstance");
        // Booted only after clearing, so the new app cannot pick up singletons from the previous
        // test.
        Host.boot();
    }

    @After
    public void tearDown() throws Exception {
        // Work and replies still under way belong to this test: stopped, they can't reach the next one's cache.
        WorkManager.getInstance(app()).cancelAllWork();
        Object repo = field(Repo.class, "instance").get(null);
        // The repository may never have been created in this test, and then there is no queue to
        // cancel.
        if (repo != null) {
            ((RequestQueue) field(Repo.class, "requestQueue").get(repo)).cancelAll(request -> true);
        }
        Glide.tearDown();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        // Static fields take a null target in Field.set.
        field(type, name).set(null, null);
    }

    static Application app() {
        return Host.app();
    }

    static String city(String id, String name, String latitude, String longitude) {
        // The keys follow City's serialized names, and the state fields are fixed to North
        // Carolina, so only the id, name and coordinates vary.
        return "{\"id_city\":\"" + id + "\",\"id_state\":\"37\",\"state_abbr\":\"NC\",\"name\":\"" + name
                + "\",\"state\":\"North Carolina\",\"latitude\":\"" + latitude + "\",\"longitude\":\""
                + longitude + "\",\"similarity\":1}";
    }

    static String pref(String key) {
        return SharedPreference.getInstance(app()).getString(key);
    }

    static boolean scheduled(String uniqueName) {
        List<WorkInfo.State> states = Host.states(uniqueName);
        // True only for exactly one work entry under the name that is still enqueued, running or
        // blocked.
        return states.size() == 1 && !states.get(0).isFinished();
    }

    static boolean cancelled(String uniqueName) {
        // Polls for up to 5 s for any entry under the name to reach CANCELLED.
        return Host.settle(() -> Host.states(uniqueName).contains(WorkInfo.State.CANCELLED), 5000);
    }

    static View widgetView(int widgetId, int viewId) {
        return Host.view(widgetId, viewId);
    }

    static String text(int widgetId, int viewId) {
        View view = widgetView(widgetId, viewId);
        // Null when the widget has no such view; otherwise the view must be a TextView.
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
