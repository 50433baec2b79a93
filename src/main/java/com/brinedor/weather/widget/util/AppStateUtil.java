/*
 * Answers whether the companion app is installed and whether any of this app's widgets is placed,
 * and opens view links from a non-activity context. Installation is checked by asking
 * PackageManager for the package; a missing package surfaces as NameNotFoundException and is
 * turned into false.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class AppStateUtil {
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";
    public static final String MAIN_APP_MARKET_LINK = "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DFidget Spinner";

    public static boolean isMainAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether any of this app's widgets is on the home screen.
     */
    public static boolean isWidgetAdded(Context context) {
        // Asks AppWidgetManager for every widget id bound to WidgetProvider; an empty array means
        // none is placed.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, WidgetProvider.class));
        return ids != null && ids.length > 0;
    }

    public static void openDownloadUrl(String url, Context context) {
        // Same as openMarketLink, with the arguments in the other order.
        openMarketLink(context, url);
    }

    /**
     * Opens a market:// or http link in a new task; without an app for it nothing opens.
     */
    public static void openMarketLink(Context context, String link) {
        try {
            // NEW_TASK is needed because callers such as WeatherClientService start activities
            // from a service context, not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            EventLogger.log("no app opens " + link);
        }
    }
}
