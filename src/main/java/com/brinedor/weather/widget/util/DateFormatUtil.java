package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    /**
     * The short weekday name of the API's dt, in seconds.
     */
    public static String formatWeekday(long dt) {
        // Seconds × 1000 to milliseconds; the weekday name follows the device's time zone and
        // language.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
