/*
 * Fills the small home-screen weather widget from stored data: the saved default city (Gson JSON
 * of a City), plus the current and daily observations that WeatherTracker returns. onUpdate
 * rebuilds each widget instance through updateAppWidget. updateAppWidget picks the forecast layout
 * or the no-data layout and adds a tap action that opens MainActivity. For the forecast layout,
 * setData writes the city, temperature, sky text and icon. It then fills today's high/low and
 * three following days through setDayData, and shrinks the high/low text when any of those days
 * has a three-digit value.
 */
package com.dalrelix.wralweather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrelix.wralweather.MainActivity;
import com.dalrelix.wralweather.R;
import com.dalrelix.wralweather.model.City;
import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.sharedpreference.SharedPreferenceModule;
import com.dalrelix.wralweather.utils.Utilities;
import com.dalrelix.wralweather.workmanager.work.WeatherTracker;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Math.abs;

/**
 * Implementation of App Widget functionality.
 */
public class WeatherForecastAppWidgetSmall extends BaseAppWidgetProvider {

    /**
     * Builds one widget instance. The full forecast layout is used only when a default city and
     * its weather are stored; otherwise the placeholder layout is shown, but it still gets the
     * same tap action.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = null;
        // Only the city and the current observations are checked here; setData deals with missing
        // or short daily data itself.
        String defaultCity = SharedPreference.getInstance(context).getString(SharedPreferenceModule.DEFAULT_CITY);
        if (defaultCity != null && WeatherTracker.getCurrentObservations(context) != null) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_forecast_small);
            // setData writes into the same views object that gets the click intent and is pushed
            // below, so it must run before those two steps.
            setData(views, appWidgetManager, context, appWidgetId);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.no_weather_data);
        }

        // Request code 0 and the same explicit intent are used for every widget id, so all
        // instances share one PendingIntent. Recent Android releases require a mutability flag,
        // which FLAG_IMMUTABLE supplies.
        views.setOnClickPendingIntent(R.id.widgetSmall, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills an already-inflated forecast layout. The current observations and the default city are
     * read again rather than passed in. If either is missing, only setEmptyView runs; any
     * JSONException switches the views to the no-data layout.
     */
    public static void setData(RemoteViews views, AppWidgetManager appWidgetManager,
                               Context context, int appWidgetId) {

        // The alert icon is hidden at the start and nothing later in this method shows it again.
        views.setViewVisibility(R.id.iv_alert, View.GONE);
        JSONObject currentObservations = WeatherTracker.getCurrentObservations(context);

        String defaultCity = SharedPreference.getInstance(context).getString(SharedPreferenceModule.DEFAULT_CITY);
        if (currentObservations != null && defaultCity != null) {
            try {

                String temp = null;
                // Missing fields fall back to placeholders: the sky text shows "-", and a null
                // temperature shows " -- " instead of the formatted string.
                String skyCondition = "-";
                // Only the name of the deserialized default city is used by this widget.
                City currentCity = new Gson().fromJson(defaultCity, City.class);
                String cityName = currentCity.getName();


                Log.d("ForecastAppWidget", "setData" + currentObservations);
                if (currentObservations.has("temperature"))
                    temp = currentObservations.getString("temperature");

                if (currentObservations.has("skyCondition"))
                    skyCondition = currentObservations.getString("skyCondition");

                views.setTextViewText(R.id.txtCity, cityName);
                if (temp != null)
                    views.setTextViewText(R.id.txtCurrentTemp, context.getString(R.string.temperature, temp));
                else views.setTextViewText(R.id.txtCurrentTemp, " -- ");
                views.setTextViewText(R.id.txtDesc, skyCondition);

                //Bind Weather Icon Current Day
                int weatherIconWidth = 32;
                // Unlike the optional fields above, "icon" is read with getString, so a missing
                // key throws JSONException and sends the whole widget to the catch block.
                loadImage(context, views, appWidgetId,
                        R.id.imgWeatherIcon, currentObservations.getString("icon"), weatherIconWidth);
                JSONArray dailyObservations = WeatherTracker.getDailyObservations(context);
                if (dailyObservations != null && dailyObservations.length() > 0) {
                    JSONObject day1Observations = dailyObservations.getJSONObject(0);
                    Log.d("day1Observations", "" + day1Observations);
                    Long timeStamp = WeatherForecastAppWidgetLarge.getTimeStamp(day1Observations);
                    // When the first daily entry is already in the past, the second entry becomes
                    // today and the first is removed, so indexes 1 to 3 below still mean the three
                    // days after today. Example: [yesterday, today, d+1, d+2, d+3] becomes [today,
                    // d+1, d+2, d+3]. A null timestamp skips this shift.
                    if (timeStamp != null && Utilities.isPastDate(timeStamp)) {
                        day1Observations = dailyObservations.getJSONObject(1);
                        //Delete the first day Observation Data
                        dailyObservations.remove(0);
                    }
                    setDayData(day1Observations, context, views, appWidgetId, -1);
                    Boolean isThreeDigitData = false;
                    // Entries 1 to 3 are read, so at least four entries must remain after any
                    // removal. Fewer makes getJSONObject throw, and the widget falls back to the
                    // no-data layout.
                    for (int i = 1; i <= 3; i++) {
                        JSONObject dayObservations = dailyObservations.getJSONObject(i);
                        setDayData(dayObservations, context, views, appWidgetId, i);


                        Integer high = dailyObservations.getJSONObject(i).has("high")
                                ? dailyObservations.getJSONObject(i).getInt("high")
                                : null;
                        Integer low = dailyObservations.getJSONObject(i).has("low")
                                ? dailyObservations.getJSONObject(i).getInt("low")
                                : null;
                        // Only the three following days feed this check; today's values are not
                        // tested. Example: a low of -103 has an absolute value of 103, which is
                        // over 99, so the flag is set.
                        if(adjustFontSizeFor3DigitValue(high, low)) {
                            isThreeDigitData = true;
                        }
                    }

                    if(isThreeDigitData){
                        // A single three-digit day shrinks all four high/low texts, including
                        // today's, to 10sp. When the flag stays false, the size from the layout is
                        // kept.
                        views.setTextViewTextSize(R.id.txtHighLow, TypedValue.COMPLEX_UNIT_SP, 10);
                        views.setTextViewTextSize(R.id.txtDayHighLow1, TypedValue.COMPLEX_UNIT_SP, 10);
                        views.setTextViewTextSize(R.id.txtDayHighLow2, TypedValue.COMPLEX_UNIT_SP, 10);
                        views.setTextViewTextSize(R.id.txtDayHighLow3, TypedValue.COMPLEX_UNIT_SP, 10);
                    }
                }
            } catch (JSONException e) {
                // The caller and each image load already started push views again, so views too
                // becomes the no-data layout.
                views.removeAllViews(R.id.widgetSmall);
                views.addView(R.id.widgetSmall, new RemoteViews(context.getPackageName(), R.layout.no_weather_data));
                setEmptyView(context, appWidgetManager, appWidgetId);
                e.printStackTrace();
            }
        } else {
            setEmptyView(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("ForecastAppWidget", "onUpdate");
        // Each id is rebuilt on its own from the same stored data, so every instance shows the
        // same city.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Index -1 fills only today's labelled high/low. Indexes 1 to 3 fill the matching unlabelled
     * high/low, the weekday name and a 28-wide icon; any other index changes nothing. Missing
     * high, low or dayIcon keys become null instead of throwing.
     */
    private static void setDayData(JSONObject jsonData, Context context,
                                   RemoteViews views, int appWidgetId, int dayIndex) throws JSONException {
        Integer high = jsonData.has("high") ? jsonData.getInt("high") : null;
        Integer low = jsonData.has("low") ? jsonData.getInt("low") : null;
        String dayIcon = jsonData.has("dayIcon")
                ? jsonData.getString("dayIcon")
                : null;

        // The timestamp is computed for every index but used only for days 1 to 3.
        Long timeStamp = WeatherForecastAppWidgetLarge.getTimeStamp(jsonData);

        switch (dayIndex) {
            case -1:
                bindHighLowTempData(R.id.txtHighLow, high, low, context, views);
                break;
            case 1:
                bindHighLowTempDataWithoutLabel(R.id.txtDayHighLow1, high, low, context, views);
                bindDayText(R.id.txtDay1, timeStamp, views);
                int weatherIconWidth = 28;
                loadImage(context, views, appWidgetId, R.id.imgDayWeatherIcon1, dayIcon, weatherIconWidth);
                break;
            case 2:
                bindHighLowTempDataWithoutLabel(R.id.txtDayHighLow2, high, low, context, views);
                bindDayText(R.id.txtDay2, timeStamp, views);
                weatherIconWidth = 28;
                loadImage(context, views, appWidgetId, R.id.imgDayWeatherIcon2, dayIcon, weatherIconWidth);
                break;
            case 3:
                bindHighLowTempDataWithoutLabel(R.id.txtDayHighLow3, high, low, context, views);
                bindDayText(R.id.txtDay3, timeStamp, views);
                weatherIconWidth = 28;
                loadImage(context, views, appWidgetId, R.id.imgDayWeatherIcon3, dayIcon, weatherIconWidth);
                break;
        }
    }

    /**
     * Set high Low data for current day
     */
    private static void bindHighLowTempData(int viewId,
                                            Integer high, Integer low, Context context,
                                            RemoteViews views) {
        // With only a low value, or with neither value, the view is left as it was and keeps its
        // layout text.
        if (high != null && low != null)
            views.setTextViewText(viewId, context.getString(R.string.high_low, high, low));
        else if (high != null)
            views.setTextViewText(viewId, context.getString(R.string.high, high));

    }

    private static Boolean adjustFontSizeFor3DigitValue(Integer high, Integer low) {
        // A null value counts as not three-digit. The test is on magnitude, so 100 and -100 both
        // return true, while 99 and -99 return false.
        if ((high != null && abs(high) > 99) || (low != null && abs(low) > 99)) {
            return true;
        }
        return false;
    }

    private static void bindDayText(int viewId, Long timeStamp, RemoteViews views) {
        // A null timestamp leaves the day label as the layout sets it.
        if (timeStamp != null)
            views.setTextViewText(viewId, Utilities.getDay(timeStamp));
    }

    /**
     * Set high Low data for 3 days without label(H:, L:) (for small widgets)
     */
    private static void bindHighLowTempDataWithoutLabel(int viewId,
                                                        Integer high, Integer low,
                                                        Context context,
                                                        RemoteViews views) {
        // Same fallback as the labelled version: a lone low value writes nothing.
        if (high != null && low != null)
            views.setTextViewText(viewId, context.getString(R.string.high_low_without_label, high, low));
        else if (high != null)
            views.setTextViewText(viewId, context.getString(R.string.high_without_label, high));
    }

}
