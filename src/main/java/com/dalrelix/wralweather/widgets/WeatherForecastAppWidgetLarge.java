/*
 * Fills the larger forecast widget from stored weather: city name, current temperature, sky
 * condition, alert icon, the current day's high and low, and three following days with weekday,
 * high/low and icon. onUpdate calls updateAppWidget for each id, which picks the forecast or
 * no-data layout, attaches click intents and pushes the views. setData reads current and daily
 * observations from WeatherTracker and the default city from SharedPreference, and hands each day
 * to setDayData. Images load asynchronously through loadImage and update the widget again when
 * they arrive, and any JSONException switches the widget to the no-data layout.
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

public class WeatherForecastAppWidgetLarge extends BaseAppWidgetProvider {

  /**
   * Overwritten with the default city's name on every setData call and only read in a log line.
   */
  private static String currentCityName = "";

  /**
   * Builds the full view tree and pushes it in one updateAppWidget call at the end; the no-data
   * layout is used when no default city or no weather for it is stored.
   */
  static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    RemoteViews views;
    String city = SharedPreference.getInstance(context).getString(SharedPreferenceModule.DEFAULT_CITY);
    if(city != null && WeatherTracker.getCurrentObservations(context) != null) {
      views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_forecast_medium);
      setData(views, appWidgetManager, context, appWidgetId);
    } else {
      views = new RemoteViews(context.getPackageName(), R.layout.no_weather_data);
    }

    // Tapping the alert icon opens MainActivity with from_alerts set to the string true; tapping
    // the widget root opens it without extras.
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra("from_alerts", "true");
    PendingIntent alertPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    views.setOnClickPendingIntent(R.id.iv_alert, alertPendingIntent);

    Intent openAppIntent = new Intent(context, MainActivity.class);
    PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widgetMedium, openAppPendingIntent);
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }


  public static void setData(RemoteViews views, AppWidgetManager appWidgetManager, Context context, int appWidgetId) {
    JSONObject currentWeatherObservation = WeatherTracker.getCurrentObservations(context);
    String cityString = SharedPreference.getInstance(context).getString(SharedPreferenceModule.DEFAULT_CITY);
    // Checked again here because setData is public; if either value is missing, the no-data layout
    // is shown.
    if (currentWeatherObservation != null && cityString != null) {
      try {
        String cityName = null;
        String currentTemp = null;
        String descText = "-";
        // The stored city is JSON text parsed by Gson into City; only its name is displayed.
        City city = new Gson().fromJson(cityString, City.class);
        Log.d("city name", "setData: current==> " + (currentCityName));
        currentCityName = city.getName();
        cityName = city.getName();
        Log.d("ForecastAppWidget", "setData" + currentWeatherObservation);

        // Missing fields fall back to " -- " for the temperature and "-" for the description.
        if (currentWeatherObservation.has("temperature")) {
          currentTemp = currentWeatherObservation.getString("temperature");
        }
        if (currentWeatherObservation.has("skyCondition")) {
          descText = currentWeatherObservation.getString("skyCondition");
        }

        views.setTextViewText(R.id.txtCity, cityName);

        Log.d("Favourite", "setData: " + city.getFavourite());

          String currentLocationAlert = SharedPreference.getInstance(context).getString(SharedPreferenceModule.CURRENT_LOCATION_ALERT);
          Log.d("alertttt", "setData: current location alert==> " + currentLocationAlert);

        // Only "1" shows the alert icon. Any other value hides it, and a missing value leaves the
        // layout's default visibility.
        if(currentLocationAlert != null){

          if(currentLocationAlert.equals("1")){
            views.setViewVisibility(R.id.iv_alert, View.VISIBLE);
          } else{
            views.setViewVisibility(R.id.iv_alert, View.GONE);
          }
        }

        if (currentTemp != null) {
          views.setTextViewText(R.id.txtCurrentTemp, context.getString(R.string.temperature, currentTemp));
        } else {
          views.setTextViewText(R.id.txtCurrentTemp, " -- ");
        }
        views.setTextViewText(R.id.txtDesc, descText);


        JSONArray dailyObservations = WeatherTracker.getDailyObservations(context);
        if (dailyObservations != null && dailyObservations.length() > 0) {

          JSONObject day1Observations = dailyObservations.getJSONObject(0);
          Log.d("day1Observations", "" + day1Observations);
          Long timeStamp = getTimeStamp(day1Observations);
          // A first entry dated before today is skipped: it is replaced by the second entry and
          // removed, so indices 1 to 3 still mean the next three days. Example: [yesterday, today,
          // d2, d3, d4] becomes [today, d2, d3, d4]. If fewer than four entries are left,
          // getJSONObject throws and the catch shows the no-data layout.
          if(timeStamp != null && Utilities.isPastDate(timeStamp)){
            day1Observations = dailyObservations.getJSONObject(1);
            dailyObservations.remove(0);
          }
          // The index -1 selects the header slot, which shows only the labelled high and low.
          setDayData(day1Observations, context, views, appWidgetId, -1);
          Boolean isThreeDigitData = false;
          // A value beyond two digits in any of the three day slots shrinks all four high/low
          // texts; the header day itself is not checked. Example: a low of -102 in slot 2 sets all
          // four to 10sp.
          for(int i = 1; i<=3; i++){
            setDayData(dailyObservations.getJSONObject(i), context, views, appWidgetId, i);

            if(adjustFontSizeFor3DigitValue(dailyObservations.getJSONObject(i).has("high") ?  dailyObservations.getJSONObject(i).getInt("high"):null , dailyObservations.getJSONObject(i).has("low") ?  dailyObservations.getJSONObject(i).getInt("low"):null)){
              isThreeDigitData = true;
            }
          }
          if(isThreeDigitData){

            views.setTextViewTextSize(R.id.txtHighLow, TypedValue.COMPLEX_UNIT_SP, 10);
            views.setTextViewTextSize(R.id.txtDayHighLow1, TypedValue.COMPLEX_UNIT_SP, 10);
            views.setTextViewTextSize(R.id.txtDayHighLow2, TypedValue.COMPLEX_UNIT_SP, 10);
            views.setTextViewTextSize(R.id.txtDayHighLow3, TypedValue.COMPLEX_UNIT_SP, 10);
          }

        }
        // The icon key is required: if it is missing, getString throws and control falls to the
        // catch.
        String currentWeatherIcon = currentWeatherObservation.getString("icon");
        loadImage(context, views, appWidgetId, R.id.imgWeatherIcon, currentWeatherIcon, 32);
      } catch (JSONException e) {
        // The caller and each image load already started push views again, so views too becomes
        // the no-data layout.
        views.removeAllViews(R.id.widgetMedium);
        views.addView(R.id.widgetMedium, new RemoteViews(context.getPackageName(), R.layout.no_weather_data));
        setEmptyView(context, appWidgetManager, appWidgetId);
        e.printStackTrace();
      }
    } else {
      setEmptyView(context, appWidgetManager, appWidgetId);
    }
  }

  /**
   * Reads the optional high, low, dayIcon and date and binds them to the slot chosen by index;
   * indices other than -1, 1, 2 and 3 bind nothing. A present but non-numeric high or low throws
   * JSONException to the caller.
   */
  private static void setDayData(JSONObject dayObservations, Context context, RemoteViews views, int appWidgetId, int index) throws JSONException {

    Integer high = dayObservations.has("high") ? dayObservations.getInt("high") : null;
    Integer low = dayObservations.has("low") ? dayObservations.getInt("low") : null;
    String dayIcon = dayObservations.has("dayIcon") ? dayObservations.getString("dayIcon") : null;

    Long timeStamp = getTimeStamp(dayObservations);
    switch (index){
      case -1:
        bindHighLowTempData(R.id.txtHighLow, high, low, context, views);
        break;
      case 1:
        bindHighLowTempDataWithoutLabel(R.id.txtDayHighLow1, high, low, context, views);
        bindDayText(R.id.txtDay1, timeStamp, views);
        loadImage(context, views, appWidgetId,R.id.imgDayWeatherIcon1, dayIcon, 28);
        break;
      case 2:
        bindHighLowTempDataWithoutLabel(R.id.txtDayHighLow2, high, low, context, views);
        bindDayText(R.id.txtDay2, timeStamp, views);
        loadImage(context, views, appWidgetId, R.id.imgDayWeatherIcon2, dayIcon,  28);
        break;

      case 3:
        bindHighLowTempDataWithoutLabel(R.id.txtDayHighLow3, high, low, context, views);
        bindDayText(R.id.txtDay3, timeStamp, views);
        loadImage(context, views, appWidgetId,R.id.imgDayWeatherIcon3, dayIcon, 28);
        break;
    }
  }

  // Timestamp in seconds; "timestamp" is given in milliseconds
  public static Long getTimeStamp(JSONObject dayObservations)
    throws JSONException {
    // A nested forecastDate.timestamp takes precedence and is returned unchanged. Otherwise the
    // top-level value is divided by 1000, so 86400000 becomes 86400. With neither key the result
    // is null.
    return dayObservations.has("forecastDate")
      ? (Long) dayObservations.getJSONObject("forecastDate").getLong("timestamp")
      : (dayObservations.has("timestamp") ? dayObservations.getLong("timestamp") / 1000 : null);
  }

  /**
   * A null timeStamp, a day without a date, leaves the text view as it was.
   */
  private static void bindDayText(int txtId, Long timeStamp, RemoteViews views) {
    if (timeStamp != null) {
      String dayText = Utilities.getDay(timeStamp);
      views.setTextViewText(txtId, dayText);
    }
  }


  /**
   * True when either value is present and its magnitude is at least 100, so 100 and -100 both
   * count but 99 does not.
   */
  private static Boolean adjustFontSizeFor3DigitValue(Integer high, Integer low){
    return (high != null && Math.abs(high) > 99) || (low != null && Math.abs(low) > 99);
  }

  /**
   * When both values are present, the labelled high-low string is used; a high alone gives the
   * high-only string. A low alone, or neither value, leaves the text unchanged.
   */
  private static void bindHighLowTempData(int textViewId, Integer high, Integer low, Context context, RemoteViews views) {
    if (high != null && low != null) {
      views.setTextViewText(textViewId, context.getString(R.string.high_low, high , low));
    } else if (high != null) {
      views.setTextViewText(textViewId, context.getString(R.string.high, high));
    }
  }

  /**
   * Follows the same cases as bindHighLowTempData but with unlabelled format strings, for the
   * three day slots.
   */
  private static void bindHighLowTempDataWithoutLabel(int textViewId, Integer high, Integer low, Context context, RemoteViews views) {
    if (high != null && low != null) {
      views.setTextViewText(textViewId, context.getString(R.string.high_low_without_label, high , low));
    } else if (high != null) {
      views.setTextViewText(textViewId, context.getString(R.string.high_without_label, high));
    }
  }


  /**
   * Each id is rebuilt separately from the same stored data.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }
  }
}
