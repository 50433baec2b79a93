package com.brinedor.weather.widget;

public class ConfigUtil {

    /**
     * The widget refreshes its weather by itself; nothing in this app turns that off.
     */
    public static boolean isRefreshEnabled() {
        // Always true, so a check on it never skips a refresh.
        return true;
    }
}
