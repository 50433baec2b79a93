/*
 * Runs as a started service that dispatches on the intent action. Refresh requests and periodic
 * alarms fetch weather, while the widget's click actions are passed on to the widget provider, the
 * main app or its market page. A fetch first resolves the location through LocationProvider. It
 * then requests the current weather and the four-day forecast together with zip, caches the
 * combined WeatherSetModel in WeatherDataManager and broadcasts it. Binding is not supported.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.api.ApiClient;
import com.brinedor.weather.api.WeatherService;
import com.brinedor.weather.com.brinedor.rxkit.subscribe.LocationProvider;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.EventLogger;

import java.util.Locale;

import rx.Observable;

/**
 * Fetches the weather for where the phone is and hands it to the widget; also takes the widget's
 * clicks.
 */
public class WeatherClientService extends Service {
    public static final String REQUEST_WEATHER_DATA = "com.fidgetspinner.weather.widgetservice.REQUEST_WEATHER_DAT";
    /**
     * Today and the three days the widget shows after it.
     */
    private static final int DAILY_COUNT = 4;
    private static final String UNITS = "metric";

    /**
     * Each call arrives in onStartCommand carrying only this action. A service that is already
     * running is reused rather than created again.
     */
    public static void handleAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action falls through and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case REQUEST_WEATHER_DATA:
                // A periodic alarm and an explicit request both trigger the same fetch.
                case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                    requestWeather();
                    break;
                case "com.fidgetspinner.weather.widget.CLICK_REFRESH":
                    WidgetProvider.sendActionBroadcast(this, action);
                    break;
                case "com.fidgetspinner.weather.widget.CLICK_WIDGET":
                    // Without the main app installed, a widget click opens its market page
                    // instead.
                    if (AppStateUtil.isMainAppInstalled(this)) {
                        new WidgetProvider().launchMainApp(this);
                    } else {
                        AppStateUtil.openMarketLink(this, AppStateUtil.MAIN_APP_MARKET_LINK);
                    }
                    break;
                case "com.fidgetspinner.weather.widget.CLICK_SETTING":
                    new WidgetProvider().launchMainApp(this);
                    break;
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start arrives.
        return START_NOT_STICKY;
    }

    private void requestWeather() {
        Context context = getApplicationContext();
        WeatherService api = ApiClient.weatherService(context);
        String appId = ApiClient.appId(context);
        String lang = Locale.getDefault().getLanguage();
        LocationProvider.requestLocation(context, ApiClient.locationApi(context))
                .filter(location -> location != null)
                .flatMap(location -> {
                    // The weather calls take float coordinates, so the double latitude and
                    // longitude are narrowed here.
                    float lat = (float) location.getLatitude();
                    float lon = (float) location.getLongitude();
                    // zip waits for both calls and emits one WeatherSetModel built from the pair.
                    // If either call fails, the whole chain errors and nothing is saved or
                    // broadcast.
                    return Observable.zip(api.getWeather(lat, lon, UNITS, appId, lang),
                            api.getDailyForecast(lat, lon, DAILY_COUNT, UNITS, appId, lang),
                            WeatherSetModel::new);
                })
                .subscribe(model -> {
                    // Saved before broadcasting, so anything reading the cache after the broadcast
                    // finds this same model.
                    WeatherDataManager.getInstance(context).saveModel(model);
                    // The model travels as a Parcelable extra, so WeatherSetModel's parcel read
                    // and write order must stay in step.
                    context.sendBroadcast(new Intent("com.fidgetspinner.weather.widget.ACTION_UPDATE_WEATHER")
                            .putExtra("INTENT_KEY_DATA", model));
                }, error -> EventLogger.log("weather request failed: " + error));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
