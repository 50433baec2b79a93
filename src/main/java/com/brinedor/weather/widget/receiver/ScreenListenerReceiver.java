/*
 * On screen-on, requests a weather refresh at most once per 10 minutes, using the last time saved
 * in preferences. When the main app is installed the request goes to the weather service directly.
 * Otherwise a refresh-click broadcast makes the widget show its spinner and send the request.
 * Screen-off is received but does nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 监听系统屏幕打开和关闭事件
 *
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    /**
     * Screen-on refreshes happen at most every 10 minutes.
     */
    private static final long SCREEN_REFRESH_INTERVAL = 10 * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(null != intent && null != intent.getAction()) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    break;
            }
        }
    }

    private void refreshOnScreenOn(Context context) {
        long lastRefresh = PrefsUtil.getLong(context, "screen_on", 0L);
        long currentTime = System.currentTimeMillis();

        // The time is saved before the branch, so the throttle covers both paths. For example,
        // screen-on at minutes 0, 5 and 12 refreshes only at 0 and 12.
        if (currentTime - lastRefresh >= SCREEN_REFRESH_INTERVAL) {
            PrefsUtil.putLong(context, "screen_on", currentTime);
            if (AppStateUtil.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendActionBroadcast(context, "com.fidgetspinner.weather.widget.CLICK_REFRESH");
            }
        }
    }
}
