/*
 * Writes messages to logcat at info level under one tag; logEvent prefixes the text with event:.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * The app's event log.
 */
public class EventLogger {
    private static final String TAG = "WeatherWidget";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }
}
