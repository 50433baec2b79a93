/*
 * Requests a weather refresh when the network comes back after being down. A refresh on reconnect
 * runs at most once per 30 minutes, timed from the last one saved in preferences.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brinedor.weather.widget.util.NetworkUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 监听网络状态的广播接收器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    /**
     * This is static but lives only in memory, so it starts false in each new process and the
     * first connected broadcast there counts as a reconnect.
     */
    private static boolean wasConnected = false;
    private static final long REFRESH_INTERVAL = 30 * PeriodicRefreshReceiver.MILLIS_PER_MINUTE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            boolean isConnected = NetworkUtil.isNetworkConnected(context);
            if (!wasConnected && isConnected) {
                // 30 分钟内不重复执行
                refreshOnReconnect(context);
            }
            wasConnected = isConnected;
        }
    }

    private void refreshOnReconnect(Context context) {
        long lastRefresh = PrefsUtil.getLong(context, "connective_state", 0L);
        long currentTime = System.currentTimeMillis();

        // With no saved time, lastRefresh is 0 and the check passes. A reconnect 20 minutes after
        // the saved time is skipped, and one after 30 or more runs.
        if (currentTime - lastRefresh >= REFRESH_INTERVAL) {
            PrefsUtil.putLong(context, "connective_state", currentTime);
            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        }
    }
}
