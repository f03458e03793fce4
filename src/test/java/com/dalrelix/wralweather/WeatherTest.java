/*
 * Checks the weather widgets and WeatherTracker. Tests either set a default city through the
 * bridge and wait for fetched data to reach both widgets, or write a reply straight into
 * WEATHER_DATA and refresh the widgets. Each widget's rendering comes back from Host.show as text
 * and is matched line by line. Also covered are the fetch retry, the date check, both stored reply
 * shapes, and how placing widgets schedules the tracker.
 */
package com.dalrelix.wralweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.start.Host;
import com.dalrelix.wralweather.utils.Constants;
import com.dalrelix.wralweather.utils.Utilities;
import com.dalrelix.wralweather.widgets.BaseAppWidgetProvider;
import com.dalrelix.wralweather.widgets.WeatherForecastAppWidgetSmall;
import com.dalrelix.wralweather.workmanager.work.WeatherTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

public class WeatherTest extends AppTestBase {
    /**
     * One day in seconds, 86,400. Timestamps here are Unix seconds unless multiplied by 1000.
     */
    private static final long DAY = 24 * 3600;

    /**
     * True only when every widget shows every line, and also true for an empty id array.
     */
    private static boolean shows(int[] ids, String... lines) {
        for (int id : ids) {
            String shown = Host.show(id);
            for (String line : lines) {
                if (!shown.contains(line)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void fetchByCityIdFillsCacheAndBothWidgets() throws Exception {
        Host.launch(null);
        int[] ids = Host.placeBoth();
        Host.call("setDefaultCity", "[" + RALEIGH + "]");
        // The first forecast day shown is tomorrow, so its label is computed from now plus one
        // day.
        long tomorrow = System.currentTimeMillis() / 1000 + DAY;
        // Two-digit high-low texts are expected at 12sp; compare the 10sp expected in the
        // three-digit test.
        assertTrue(Host.settle(() -> shows(ids, "txtCity=\"Raleigh\"", "txtCurrentTemp=\"72°\"",
                "txtDesc=\"Sunny\"", "txtHighLow=\"H: 75° L: 55°\" (12sp)", "imgWeatherIcon=sunny.png",
                "txtDay1=\"" + Utilities.getDay(tomorrow) + "\"", "txtDayHighLow1=\"78°/58°\" (12sp)",
                "imgDayWeatherIcon1=cloudy.png", "imgDayWeatherIcon2=rain.png", "txtDayHighLow3=\"68°/50°\""), 20000));
        assertTrue(pref(WeatherTracker.WEATHER_DATA).contains("\"daily\""));
    }

    @Test
    public void fetchByCurrentLocationUsesTheNearestCity() throws Exception {
        Host.fix(34.23, -77.95);
        Host.launch(null);
        int[] ids = Host.placeBoth();
        Host.call("setFavouriteLocationHasAlert", "[\"1\"]");
        // A city with id 0 named Current Location and zero coordinates. The weather is expected
        // for the fix set above, and the cached reply has the forecastDetails shape.
        Host.call("setDefaultCity", "[" + city("0", "Current Location", "0", "0") + "]");
        assertTrue(Host.settle(() -> shows(ids, "txtCity=\"Current Location\"", "txtCurrentTemp=\"77°\"",
                "imgWeatherIcon=rain.png"), 20000));
        assertTrue(pref(WeatherTracker.WEATHER_DATA).contains("\"forecastDetails\""));
        // With the alert flag set to 1, the small widget (ids[0]) carries the alert mark hidden,
        // while the large one shows it.
        assertTrue(Host.show(ids[0]).contains("iv_alert=mark [hidden]"));
        assertTrue(Host.show(ids[1]).contains("iv_alert=mark\n"));
    }

    @Test
    public void noDataViewWithoutCityOrWeather() {
        int[] ids = Host.placeBoth();
        BaseAppWidgetProvider.refreshWidgets(app());
        Host.settle(() -> false, 300);
        // No city yet, so both widgets show the no-data text.
        assertTrue(shows(ids, "widgetMedium=\"No weather data\""));
        SharedPreference.getInstance(app()).setString("default_city", RALEIGH);
        BaseAppWidgetProvider.refreshWidgets(app());
        Host.settle(() -> false, 300);
        // A city without cached weather still leaves the no-data view.
        assertTrue(shows(ids, "widgetMedium=\"No weather data\""));
    }

    @Test
    public void threeDigitValuesShrinkAllHighLowTexts() throws Exception {
        Host.launch(null);
        int[] ids = Host.placeBoth();
        Host.call("setDefaultCity", "[" + city("4", "Death Valley", "36.4622", "-116.8669") + "]");
        // With three-digit highs such as 121 and 124, the high-low texts drop from 12sp to 10sp.
        assertTrue(Host.settle(() -> shows(ids, "txtHighLow=\"H: 121° L: 92°\" (10sp)",
                "txtDayHighLow1=\"124°/95°\" (10sp)", "txtDayHighLow3=\"116°/88°\" (10sp)"), 20000));
    }

    @Test
    public void pastFirstDayIsShiftedOut() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONArray days = new JSONArray();
        // Five days, from yesterday (i = -1) to three days ahead, with highs from 59 to 63 and
        // timestamps in milliseconds.
        for (int i = -1; i < 4; i++) {
            days.put(new JSONObject().put("high", 60 + i).put("low", 40 + i).put("timestamp", (now + i * DAY) * 1000));
        }
        cache(new JSONObject().put("temperature", 50).put("skyCondition", "Cloudy").put("icon", ""), days);
        int[] ids = Host.placeBoth();
        // Yesterday is dropped, so today's 60/40 becomes the H/L line, day 1 is tomorrow, and day
        // 3 is i = 3 at 63/43.
        assertTrue(shows(ids, "txtHighLow=\"H: 60° L: 40°\"", "txtDay1=\"" + Utilities.getDay(now + DAY) + "\"",
                "txtDayHighLow3=\"63°/43°\""));
    }

    private static void cache(JSONObject current, JSONArray days) throws Exception {
        // Writes the nested reply shape, with data.currentObservations[0] and
        // data.forecasts[0].forecastDetails, and sets Raleigh as the default city so the widgets
        // have both.
        SharedPreference.getInstance(app()).setString(WeatherTracker.WEATHER_DATA, new JSONObject().put("data",
                new JSONObject().put("currentObservations", new JSONArray().put(current))
                        .put("forecasts", new JSONArray().put(new JSONObject().put("forecastDetails", days)))).toString());
        SharedPreference.getInstance(app()).setString("default_city", RALEIGH);
    }

    @Test
    public void daysWithoutDatesBindAndTooFewDaysLeaveTheNoDataView() throws Exception {
        JSONArray days = new JSONArray();
        for (int i = 0; i < 4; i++) {
            days.put(new JSONObject().put("high", 60 + i).put("low", 40 + i));
        }
        cache(new JSONObject().put("icon", ""), days);
        int[] ids = Host.placeBoth();
        // Without timestamps the day labels bind empty, while the highs and lows still bind, from
        // 60/40 up to 63/43.
        assertTrue(shows(ids, "txtHighLow=\"H: 60° L: 40°\"", "txtDay1=\"\"", "txtDayHighLow3=\"63°/43°\""));
        // The bind fails at the fourth day, after the icons began to load; their loads push the views again.
        days.remove(3);
        for (int i = 0; i < 3; i++) {
            days.getJSONObject(i).put("dayIcon", "https://api.weather.example/icons/rain.png");
        }
        cache(new JSONObject().put("icon", "https://api.weather.example/icons/sunny.png"), days);
        BaseAppWidgetProvider.refreshWidgets(app());
        Host.settle(() -> false, 2000);
        // Three days are too few for the fourth day slot, so the whole bind fails and both widgets
        // fall back to the no-data view, with no city text.
        assertTrue(shows(ids, "widgetMedium=\"No weather data\""));
        assertFalse(Host.show(ids[0]).contains("txtCity") || Host.show(ids[1]).contains("txtCity"));
    }

    @Test
    public void aFailedFetchIsRetried() throws Exception {
        Host.launch(null);
        // City id 99 is expected to fail to fetch, so the tracker's work must come back as
        // ENQUEUED with at least one run attempt.
        Host.call("setDefaultCity", "[" + city("99", "Nowhere", "0", "0") + "]");
        assertTrue(Host.settle(() -> {
            try {
                return WorkManager.getInstance(app()).getWorkInfosByTag(WeatherTracker.class.getName()).get().stream()
                        .anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000));
    }

    @Test
    public void isPastDateComparesDayAndYear() {
        long now = System.currentTimeMillis() / 1000;
        Calendar calendar = Calendar.getInstance();
        assertTrue(Utilities.isPastDate(now - DAY));
        assertFalse(Utilities.isPastDate(now));
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        // Day 1 of next year is not past even though its day number is lower than today's, so the
        // year is compared too.
        assertFalse(Utilities.isPastDate(calendar.getTimeInMillis() / 1000));
        calendar.add(Calendar.YEAR, -2);
        calendar.set(Calendar.DAY_OF_YEAR, 360);
        // Two years back from that date lands in last year, where day 360 is past even when its
        // day number is higher than today's.
        assertTrue(Utilities.isPastDate(calendar.getTimeInMillis() / 1000));
    }

    @Test
    public void observationsReadBothReplyShapes() throws Exception {
        // Nothing is stored yet, so both readers return null.
        assertNull(WeatherTracker.getCurrentObservations(app()));
        assertNull(WeatherTracker.getDailyObservations(app()));
        // The flat shape has currentObservations as an object and forecast.daily as the array.
        SharedPreference.getInstance(app()).setString(WeatherTracker.WEATHER_DATA, "{\"currentObservations\":{\"temperature\":5},"
                + "\"forecast\":{\"daily\":[{\"high\":7}]}}");
        assertEquals(5, WeatherTracker.getCurrentObservations(app()).getInt("temperature"));
        assertEquals(7, WeatherTracker.getDailyObservations(app()).getJSONObject(0).getInt("high"));
        SharedPreference.getInstance(app()).setString(WeatherTracker.WEATHER_DATA, "{\"data\":{\"currentObservations\":[],"
                + "\"forecasts\":[{\"forecastDetails\":[]}]}}");
        // The nested shape with empty arrays also reads as null, not as an empty result.
        assertNull(WeatherTracker.getCurrentObservations(app()));
        assertNull(WeatherTracker.getDailyObservations(app()));
    }

    @Test
    public void firstWidgetSchedulesWeatherTrackerAndLastStopsIt() {
        int id = Host.place(WeatherForecastAppWidgetSmall.class);
        // The first placed widget marks widgets as active and schedules the weather tracker;
        // removing the last one clears both.
        assertTrue(SharedPreference.getInstance(app()).getBoolean(BaseAppWidgetProvider.IS_WIDGET_ACTIVE));
        assertTrue(scheduled(Constants.WEATHER_TRACKER));
        Host.removeLast(id);
        assertFalse(SharedPreference.getInstance(app()).getBoolean(BaseAppWidgetProvider.IS_WIDGET_ACTIVE));
        assertTrue(cancelled(Constants.WEATHER_TRACKER));
    }

    @Test
    public void tapsOpenMainActivityAndTheAlertIconSaysFromAlerts() {
        int[] ids = Host.placeBoth();
        Intent opened = Host.tap(ids[0], R.id.widgetSmall);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A plain tap on the widget opens MainActivity without from_alerts.
        assertNull(opened.getStringExtra("from_alerts"));
        assertNotNull(Host.tap(ids[1], R.id.widgetMedium));
        // A city and cached weather let the large widget bind its data view, which holds the alert
        // icon clicked below.
        SharedPreference.getInstance(app()).setString("default_city", RALEIGH);
        SharedPreference.getInstance(app()).setString(WeatherTracker.WEATHER_DATA, "{\"currentObservations\":{\"icon\":\"\"}}");
        BaseAppWidgetProvider.refreshWidgets(app());
        Host.settle(() -> false, 300);
        widgetView(ids[1], R.id.iv_alert).performClick();
        assertEquals("true", shadowOf(app()).getNextStartedActivity().getStringExtra("from_alerts"));
    }
}
