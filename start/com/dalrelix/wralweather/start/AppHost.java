package com.dalrelix.wralweather.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app in its host, Robolectric, with the stand-in servers up, and plays the
 * lines of the input file (calls.txt unless named) in order:
 *   launch [FROM_ALERTS]   the launcher starts MainActivity, with that from_alerts extra if given
 *   fix LAT LON            the device gets a location fix
 *   widgets                the user places one small and one large widget
 *   METHOD [ARGS]          JavaScript calls the SharedPreference module; ARGS is a JSON array
 * It prints each call's answer, then what each widget shows.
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
                Host.launch(rest.isEmpty() ? null : rest);
            } else if (words[0].equals("fix")) {
                String[] point = rest.split("\\s+");
                Host.fix(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            } else if (words[0].equals("widgets")) {
                for (int id : Host.placeBoth()) {
                    widgets.add(id);
                }
            } else {
                System.out.println("  answer: " + Host.call(words[0], rest.isEmpty() ? "[]" : rest));
            }
            Host.settle(() -> false, 2500);
        }
        for (int id : widgets) {
            System.out.println(Host.providerOf(id) + " " + id + ":\n  " + Host.show(id).replace("\n", "\n  "));
        }
    }
}
