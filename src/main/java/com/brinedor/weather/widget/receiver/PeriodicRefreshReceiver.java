/*
 * On the periodic alarm action, asks the weather service to fetch data, but only when refresh is
 * enabled in config and a widget is on the home screen. The static helpers either request a fetch
 * at once, gated only by the config switch, or cancel an alarm with a service pending intent
 * carrying the same action. The time constants here are also used by the other receivers for their
 * throttles and the refresh spinner delay.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.ConfigUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 定时刷新天气数据的广播接收器
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final String PERIODIC_ALARM_ACTION ="com.fidgetspinner.weather.widget.receiver.action.widget.PERIODIC_ALARM";
    /**
     * 1000 * 1000 is 1,000,000 ms, about 16.7 minutes.
     */
    public static final long MAX_REFRESH_DELAY = 1000 * 1000;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * 1000;
    public static final int MILLIS_PER_HOUR = 60 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent){

        // These checks come before the action is looked at, so an alarm that fires after refresh
        // is switched off or the last widget is gone does nothing.
        if(ConfigUtil.isRefreshEnabled() && AppStateUtil.isWidgetAdded(context)){
            if(null != intent){
                String action = intent.getAction();
                if(null != action){
                    switch (action){
                        case PERIODIC_ALARM_ACTION:
                            WeatherClientService.handleAction(context, "com.fidgetspinner.weather.widgetservice.REQUEST_WEATHER_DAT");
                            break;
                    }
                }
            }
        }
    }

    /**
     * 立即请求刷新天气数据
     */
    public static void schedulePeriodicRefresh(Context context) {
    	// Despite the name, no alarm is set here; the weather request is sent at once.
    	if (ConfigUtil.isRefreshEnabled()) {
    		 // Unlike onReceive, this does not check whether a widget is added.
    		 WeatherClientService.handleAction(context, "com.fidgetspinner.weather.widgetservice.REQUEST_WEATHER_DAT");
    	}
    }

    /**
     * 取消周期性刷新天气的指令
     */
    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel removes alarms whose pending intent equals this one: the same
        // service component, action and request code 0.
        alarmManager.cancel(getPeriodicRefreshPendingIntent(context));
    }

    /**
     * This is a service pending intent, so it targets WeatherClientService with the alarm action
     * rather than this receiver.
     */
    private static PendingIntent getPeriodicRefreshPendingIntent(Context context) {
        return PendingIntent.getService(
                context,
                0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
    }
}
