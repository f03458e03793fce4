package com.dalrelix.wralweather.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalrelix.wralweather.MainActivity;
import com.dalrelix.wralweather.MainApplication;
import com.dalrelix.wralweather.R;
import com.dalrelix.wralweather.widgets.WeatherForecastAppWidgetLarge;
import com.dalrelix.wralweather.widgets.WeatherForecastAppWidgetSmall;
import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The host's part, as Android and the JavaScript side would play it, for the app under
 * Robolectric: stand-in servers, a validated network, location fixes, the WorkManager
 * initialisation provider, launches, widgets and bridge calls. The start and the tests use it.
 */
public final class Host {
    public static final String DEVICE_ID = "host-device";
    /** The icons' files by their centre colour, read once: show() is polled while work runs. */
    private static Map<Integer, String> icons;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the OS gives before the app runs: servers up, a device id, a validated network, location on. */
    public static void boot() throws Exception {
        StubServers.start();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        locationEnabled(true);
        // Android hands an explicit broadcast to the named component alone; Robolectric also to
        // every receiver whose filter takes its action, so each widget would draw the other's ids.
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                receiver.intentFilter = new IntentFilter();
            }
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalrelix.wralweather.androidx-startup");
    }

    public static void locationEnabled(boolean enabled) {
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(enabled);
    }

    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** The launcher starts MainActivity, with the from_alerts extra unless it is null. */
    public static ActivityController<MainActivity> launch(String fromAlerts) {
        Intent intent = new Intent(app(), MainActivity.class);
        if (fromAlerts != null) {
            intent.putExtra("from_alerts", fromAlerts);
        }
        return open(null, intent);
    }

    /** An intent for MainActivity: a running one (launchMode singleTask) gets it as a new intent, else it starts. */
    public static ActivityController<MainActivity> open(ActivityController<MainActivity> running, Intent intent) {
        if (running == null) {
            return Robolectric.buildActivity(MainActivity.class, intent).setup();
        }
        running.newIntent(intent);
        return running;
    }

    /** The running activity turns to the other orientation; returns the new one. */
    public static int rotate(ActivityController<MainActivity> running) {
        Configuration config = new Configuration(running.get().getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        running.configurationChange(config);
        return config.orientation;
    }

    /** The user places a widget; Robolectric sends the enabled broadcast for a provider's first. */
    public static int place(Class<? extends AppWidgetProvider> provider) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, R.layout.no_weather_data);
    }

    public static String providerOf(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getAppWidgetProviderFor(id).getClass().getSimpleName();
    }

    /** The user removes the last widget of its provider, which then gets the disabled broadcast. */
    public static void removeLast(int id) {
        shadowOf(AppWidgetManager.getInstance(app())).getAppWidgetProviderFor(id)
                .onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    /** The user taps a shown view of a widget: the launcher fires the click PendingIntent that the
     * widget set. Returns the activity intent that it starts, or null. */
    public static Intent tap(int widgetId, int viewId) {
        View view = view(widgetId, viewId);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        view.performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A view of what a widget shows, by its id, or null. */
    public static View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(viewId);
    }

    public static int[] placeBoth() {
        return new int[]{place(WeatherForecastAppWidgetSmall.class), place(WeatherForecastAppWidgetLarge.class)};
    }

    /** A JavaScript call to the "SharedPreference" module; args is a JSON array. */
    public static Object call(String method, String args) throws Exception {
        return ((MainApplication) app()).getReactNativeHost().getCurrentReactContext()
                .callMethod("SharedPreference", method, new JSONArray(args));
    }

    /** The states of the work under a unique name or tag, as the OS's job list shows them. */
    public static List<WorkInfo.State> states(String uniqueName) {
        return states(WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName));
    }

    public static List<WorkInfo.State> states(ListenableFuture<List<WorkInfo>> infos) {
        List<WorkInfo.State> states = new ArrayList<>();
        try {
            for (WorkInfo info : infos.get()) {
                states.add(info.getState());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return states;
    }

    /** Runs the main looper while background work goes on, until done or the time is up. */
    public static boolean settle(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** What a widget shows: each bound view by its id's name, icons by the stand-in's file names. */
    public static String show(int id) {
        if (icons == null) {
            Map<Integer, String> byColour = new HashMap<>();
            byColour.put(center(BitmapFactory.decodeResource(app().getResources(), R.drawable.ic_weather_day_chance_snow)), "placeholder");
            File[] files = new File("stubs/icons").listFiles();
            for (File file : files == null ? new File[0] : files) {
                byColour.put(center(BitmapFactory.decodeFile(file.getPath())), file.getName());
            }
            icons = byColour;
        }
        StringBuilder out = new StringBuilder();
        describe(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id), icons, out);
        return out.toString().trim();
    }

    private static void describe(View view, Map<Integer, String> icons, StringBuilder out) {
        if (view.getId() != View.NO_ID) {
            out.append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                out.append("=\"").append(text.getText()).append("\" (")
                        .append(Math.round(text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity)).append("sp)");
            } else if (view instanceof ImageView) {
                Drawable drawable = ((ImageView) view).getDrawable();
                out.append('=').append(drawable instanceof BitmapDrawable
                        ? icons.getOrDefault(center(((BitmapDrawable) drawable).getBitmap()), "other image")
                        : view.getBackground() != null ? "mark" : "no image");
            }
            out.append(view.getVisibility() == View.VISIBLE ? "" : " [hidden]").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), icons, out);
            }
        }
    }

    private static int center(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
