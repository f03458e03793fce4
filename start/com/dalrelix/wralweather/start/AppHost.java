package com.dalrelix.wralweather.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.dalrelix.wralweather.MainActivity;
import com.dalrelix.wralweather.R;
import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.widgets.WeatherForecastAppWidgetLarge;
import com.dalrelix.wralweather.widgets.WeatherForecastAppWidgetSmall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: runs the app in its host, Robolectric, with the stand-in servers up, and plays the
 * lines of the input file (calls.txt unless named) in order:
 *   launch [FROM_ALERTS]   the launcher starts MainActivity, with that from_alerts extra if given
 *   fix LAT LON            the device gets a location fix
 *   widgets                the user places one small and one large widget
 *   tap small|large|alert  the user taps the small widget, the large one, or the large one's alert icon
 *   rotate                 the running MainActivity turns to the other orientation
 *   remove                 the user removes the placed widgets
 *   schedules              the states of the app's periodic work, by unique name
 *   METHOD [ARGS]          JavaScript calls the SharedPreference module; ARGS is a JSON array
 * It prints each call's answer (or its error), then what each widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        System.setProperty("calls", args.length > 0 ? args[0] : "calls.txt");
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.boot();
        // As the JavaScript side's listener would get it.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  onConfigurationChanged: " + orientation(intent.<Configuration>getParcelableExtra("newConfig").orientation));
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_EXPORTED);
        ActivityController<MainActivity> running = null;
        List<Integer> widgets = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line);
            if (words[0].equals("launch")) {
                running = Host.launch(rest.isEmpty() ? null : rest);
            } else if (words[0].equals("fix")) {
                String[] point = rest.split("\\s+");
                Host.fix(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            } else if (words[0].equals("widgets")) {
                for (int id : Host.placeBoth()) {
                    widgets.add(id);
                }
            } else if (words[0].equals("tap")) {
                int widget = first(widgets, rest.equals("small") ? WeatherForecastAppWidgetSmall.class : WeatherForecastAppWidgetLarge.class);
                Intent opened = widget < 0 ? null : Host.tap(widget, rest.equals("small") ? R.id.widgetSmall
                        : rest.equals("large") ? R.id.widgetMedium : R.id.iv_alert);
                if (opened == null) {
                    System.out.println("  nothing to tap");
                } else {
                    System.out.println("  opens " + opened.getComponent().getShortClassName() + ", from_alerts "
                            + opened.getStringExtra("from_alerts") + (running == null ? "" : ", as a new intent"));
                    running = Host.open(running, opened);
                }
            } else if (words[0].equals("rotate")) {
                if (running == null) {
                    System.out.println("  MainActivity is not running");
                } else {
                    System.out.println("  turns to " + orientation(Host.rotate(running)));
                }
            } else if (words[0].equals("remove")) {
                Set<String> providers = new HashSet<>();
                for (int id : widgets) {
                    String provider = Host.providerOf(id);
                    if (providers.add(provider)) {
                        Host.removeLast(id);
                        System.out.println("  " + provider + ": its last widget is gone");
                    }
                }
                widgets.clear();
            } else if (words[0].equals("schedules")) {
                for (String name : new String[]{Constants.LOCATION_TRACKER, Constants.WEATHER_TRACKER, Constants.NOTIFICATIONS_TRACKER}) {
                    List<?> states = Host.states(name);
                    System.out.println("  " + name + ": " + (states.isEmpty() ? "never enqueued" : states));
                }
            } else {
                try {
                    System.out.println("  answer: " + Host.call(words[0], rest.isEmpty() ? "[]" : rest));
                } catch (Exception e) {
                    // React Native hands the error back to the JavaScript caller; the app goes on.
                    System.out.println("  error: " + (e.getMessage() == null ? e : e.getMessage()));
                }
            }
            Host.settle(() -> false, 2500);
        }
        for (int id : widgets) {
            System.out.println(Host.providerOf(id) + " " + id + ":\n  " + Host.show(id).replace("\n", "\n  "));
        }
    }

    /** The first placed widget of a provider, or -1. */
    private static int first(List<Integer> widgets, Class<?> provider) {
        for (int id : widgets) {
            if (Host.providerOf(id).equals(provider.getSimpleName())) {
                return id;
            }
        }
        return -1;
    }

    private static String orientation(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }
}
