/*
 * Static helpers that turn second-based timestamps into weekday names and past-day checks, report
 * whether device location is switched on, compute great-circle distance between two coordinates
 * and read the device's Android ID.
 */
package com.dalrelix.wralweather.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class Utilities {

  /**
   * Takes seconds, so it multiplies by 1000 before formatting the abbreviated weekday, such as
   * Mon, in the device time zone.
   */
  public static String getDay(long timestamp) {
    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
    calendar.setTimeInMillis(timestamp * 1000);
    return DateFormat.format("EEE", calendar).toString();
  }

  /**
   * True only when the timestamp's calendar day is before today. Only the year and day of year are
   * compared, so the time fields reset below do not change the result. Example: the last day of a
   * year checked on the first day of the next returns true through the year test, and a later hour
   * of today returns false.
   */
  public static Boolean isPastDate(long timestamp) {
    Calendar selectedDateCalender = Calendar.getInstance();
    selectedDateCalender.setTimeInMillis(timestamp * 1000);
    selectedDateCalender.set(Calendar.HOUR_OF_DAY, 0);
    selectedDateCalender.set(Calendar.MINUTE, 0);
    selectedDateCalender.set(Calendar.MILLISECOND, 0);
    Calendar now = Calendar.getInstance();
    if (now.get(Calendar.YEAR) > selectedDateCalender.get(Calendar.YEAR)) {
      return true;
    } else if (now.get(Calendar.YEAR) == selectedDateCalender.get(Calendar.YEAR)) {
      if (selectedDateCalender.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)) {
        return true;
      }
    }
    return false;
  }

  public static Boolean isLocationEnabled(Context context) {
    // From API 28, LocationManager reports this directly. Earlier versions read LOCATION_MODE,
    // where 0 means off, and a missing setting also defaults to 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      return locationManager.isLocationEnabled();
    } else {
      int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
      return locationMode != 0;
    }
  }

  /**
   * Uses the spherical law of cosines. acos gives the central angle, which is converted to degrees
   * and multiplied by 60 nautical miles per degree and by 1.1515 to give statute miles. 'K'
   * converts to kilometres, 'N' to nautical miles, and any other unit leaves miles. Example:
   * points one degree of latitude apart give 60 * 1.1515 ≈ 69.09 miles, about 111.2 km.
   */
  public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
    double theta = lon1 - lon2;
    double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
    dist = Math.acos(dist);
    dist = rad2deg(dist);
    dist = dist * 60 * 1.1515;
    if (unit == 'K') {
      dist = dist * 1.609344;
    } else if (unit == 'N') {
      dist = dist * 0.8684;
    }
    return (dist);
  }

  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  private static double deg2rad(double deg) {
    return (deg * Math.PI / 180.0);
  }


  private static double rad2deg(double rad) {
    return (rad * 180.0 / Math.PI);
  }
}
