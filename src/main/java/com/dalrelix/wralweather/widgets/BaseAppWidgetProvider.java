/*
 * Base widget provider that ties the periodic weather work to widget presence and gives subclasses
 * shared helpers. When the first widget of a provider is placed, onEnabled stores the active flag
 * and starts the periodic weather tracker. When the last one is removed, onDisabled clears the
 * flag and stops the tracker. Subclasses build their own views and use setEmptyView and loadImage,
 * while refreshWidgets lets other code force both forecast widget classes to rebuild.
 */
package com.dalrelix.wralweather.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalrelix.wralweather.R;
import com.dalrelix.wralweather.sharedpreference.SharedPreference;
import com.dalrelix.wralweather.workmanager.work.WeatherTracker;
import com.facebook.react.uimanager.PixelUtil;

public class BaseAppWidgetProvider extends AppWidgetProvider {

  /**
   * Preference key that is written true on enable and false on disable.
   */
  public static final String IS_WIDGET_ACTIVE = "is_widget_active";


  @Override
  public void onEnabled(Context context) {
    Log.d("BaseAppWidgetProvider", "onEnabled");
    SharedPreference.getInstance(context).setBoolean(IS_WIDGET_ACTIVE, true);
    WeatherTracker.startPeriodicWeatherTracker(context);
  }

  @Override
  public void onDisabled(Context context) {
    Log.d("BaseAppWidgetProvider", "onDisabled");
    SharedPreference.getInstance(context).setBoolean(IS_WIDGET_ACTIVE, false);
    WeatherTracker.stopPeriodicWeatherTracker(context);
  }

  /**
   * Replaces the whole widget with the no-data layout in an immediate update, discarding any views
   * the caller was building.
   */
  protected static void setEmptyView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.no_weather_data);
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Glide loads the URL as a bitmap sized to size dp converted to pixels. Through AppWidgetTarget
   * it sets the bitmap on imgViewId inside views and pushes views to the widget when ready, so
   * each image causes its own widget update. Exceptions thrown while starting the load are only
   * printed.
   */
  protected static void loadImage(final Context context, final RemoteViews views, int appWidgetId, int imgViewId, String url, int size) {
    try {
      AppWidgetTarget glideAppWidgetTarget = new AppWidgetTarget(context, imgViewId, views, appWidgetId) {
        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
          super.onResourceReady(resource, glideAnimation);
        }

      };

      RequestOptions options = new RequestOptions().override((int) PixelUtil.toPixelFromDIP(size),
        (int) PixelUtil.toPixelFromDIP(size))
        .placeholder(R.drawable.ic_weather_day_chance_snow);
      Glide.with(context.getApplicationContext())
        .asBitmap()
        .load(url)
        .apply(options)
        .into(glideAppWidgetTarget);
    } catch (Exception e) {
      e.printStackTrace();
   }
  }

  /**
   * Sends each forecast provider an update broadcast carrying all of its current widget ids, so
   * its onUpdate rebuilds every instance; an empty id array is still sent.
   */
  public static void refreshWidgets(Context context) {
    Log.d("BaseAppWidgetProvider", "refresh Widget");

    Intent smallIntent = new Intent(context, WeatherForecastAppWidgetSmall.class);
    smallIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    int[] idsSmall = AppWidgetManager.getInstance(context)
      .getAppWidgetIds(new ComponentName(context, WeatherForecastAppWidgetSmall.class));
    smallIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsSmall);
    context.sendBroadcast(smallIntent);

    Intent mediumIntent = new Intent(context, WeatherForecastAppWidgetLarge.class);
    mediumIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    int[] idsMedium = AppWidgetManager.getInstance(context)
      .getAppWidgetIds(new ComponentName(context, WeatherForecastAppWidgetLarge.class));
    mediumIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsMedium);
    context.sendBroadcast(mediumIntent);
  }

}
