/*
 * Shared constants for tracker names, location request settings, background work timing, request
 * parameter keys and weather service endpoints; every value is a static final field read
 * elsewhere.
 */
package com.dalrelix.wralweather.utils;

import com.google.android.gms.location.LocationRequest;

public class Constants {
  public static final String LOCATION_TRACKER = "com.dalrelix.wralweather.location_tracker";
  public static final String WEATHER_TRACKER = "com.dalrelix.wralweather.weather_tracker";
  public static final String NOTIFICATIONS_TRACKER = "com.dalrelix.wralweather.notifications_tracker";

  /**
   * Ten minutes in milliseconds: 1000 * 60 * 10 = 600,000.
   */
  public static final long locationFastestInterval = 1000 * 60 * 10;
  public static final long locationSmallestDisplacement = 10000;
  public static final int locationAccuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
  /**
   * The trailing l makes the arithmetic long: 1000*60*15 = 900,000 ms, fifteen minutes; the flex
   * interval below is 300,000 ms, five minutes.
   */
  public static final Long repeatIntervalForWork = 1000*60*15l;
  public static final Long flexIntervalForWork = 1000*60*5l;

  public static final String PARAM_CITY = "city";
  public static final String PARAM_CORDS = "latlon";

  public static final Integer MIN_DISTANCE_OFFSET = 10;

  public static final String SITE_CODE = "YOUR_SITE_CODE";

  public static final String CURRENT_WEATHER_API = "https://api.weather-station.example/v0/weather/search";
  public static final String DEFAULT_WEATHER_API = "https://api.weather-station.example/v0/weather/forecast";
  public static final String REGISTER_WEATHER_API = "https://wsidata.weather.com/201303/en-us/Subscriptions/Register";
  public static final String UNREGISTER_WEATHER_API = "https://wsidata.weather.com/201303/en-us/Subscriptions/Unregister";
  /**
   * Kept as ready-made JSON array text of three objects, each holding one numeric type field.
   */
  public static final String UNREGISTER_WEATHER_API_PUSH_SETTING_PAYLOAD = "[{\"type\" : 7}, {\"type\" : 3}, {\"type\" : 5}]";
}
