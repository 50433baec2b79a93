/*
 * True whenever NetworkState reports WiFi or mobile, and false only when no network is connected.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;

import com.brinedor.weather.base.utils.NetworkState;

public class NetworkUtil {

    public static boolean isNetworkConnected(Context context) {
        return NetworkState.getNetworkState(context) != NetworkState.NONE;
    }
}
