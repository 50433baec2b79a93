package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.com.brinedor.rxkit.subscribe.LocationProvider;
import com.brinedor.weather.widget.receiver.ConnectionChangeReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.views.WidgetAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Plays the host's part under Robolectric: the home screen that holds the widget, and the system
 * that runs the services the app starts. Robolectric's AppWidgetManager shadow lacks
 * updateAppWidget(ComponentName, RemoteViews), which the real one hands to the provider's widgets,
 * and partiallyUpdateAppWidget.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {
    /**
     * The only id addWidget binds. widget() and reload() look it up.
     */
    public static final int WIDGET_ID = 1;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Sends the views to every id bound to the provider, as the real manager does.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /**
     * As the system does: a partial update is merged into the views kept for the widget, which the
     * home screen then shows; a widget that has had no full update ignores it.
     */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        // These are Robolectric's private fields, read by name. If they are renamed, this fails at
        // run time.
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int id : appWidgetIds) {
            RemoteViews kept = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
            // A widget with no full update yet drops the partial one, as on a device.
            if (kept != null) {
                kept.mergeRemoteViews(views);
                // Stored again so that the merged views are what widget() and reload() show.
                updateAppWidget(id, kept);
            }
        }
    }

    /**
     * A new process: no singletons left from an earlier test, and the app's background work run
     * in line so that each step has finished when it returns.
     */
    public static Application newProcess() {
        // Static state would otherwise carry over between tests in the same JVM.
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(WeatherDataManager.class, "instance", null);
        // Set to false so that the first connectivity broadcast counts as a change and starts a
        // refresh.
        ReflectionHelpers.setStaticField(ConnectionChangeReceiver.class, "wasConnected", false);
        // Work on Schedulers.io() then runs on the calling thread. The hook is global and stays
        // set after the test.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        return RuntimeEnvironment.getApplication();
    }

    public static ComponentName provider() {
        return new ComponentName(RuntimeEnvironment.getApplication(), WidgetProvider.class);
    }

    /**
     * Puts one widget on the home screen as the system does: bound, then APPWIDGET_ENABLED and
     * APPWIDGET_UPDATE sent to the provider.
     */
    public static void addWidget() {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before the broadcasts, so the provider finds the id when it handles
        // APPWIDGET_UPDATE.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, provider());
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider()));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID}));
        settle();
    }

    /**
     * Delivers the pending broadcasts and runs each service start until nothing is left.
     */
    public static void settle() {
        // Each run may send broadcasts that start more services. The loop ends only when a check
        // finds none, and never ends if services keep starting one another.
        while (runNextService()) {
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Delivers the pending broadcasts and runs the next service start, if there is one.
     */
    public static boolean runNextService() {
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (start != null) {
            // Each start gets a fresh service instance, which is created, then started, and never
            // destroyed. No field value outlives one start.
            Robolectric.buildService(WeatherClientService.class, start).create().startCommand(0, 1);
        }
        return start != null;
    }

    /**
     * Where the phone is: the WiFi access point it is on (null: WiFi off) and its GSM cell, as
     * "mccmnc,lac,cid" (null: none).
     */
    public static void placePhone(String bssid, String cell) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // WiFi is on only when there is an access point.
        wifi.setWifiEnabled(bssid != null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Set even for null, so the BSSID from the previous placement does not linger.
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        // A null cell leaves the earlier cell in place rather than clearing it.
        if (cell != null) {
            String[] parts = cell.split(",");
            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setNetworkOperator(parts[0]);
            GsmCellLocation location = new GsmCellLocation();
            // A cell without three comma-separated parts, or with non-numeric parts, throws here.
            location.setLacAndCid(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            shadowOf(phone).setCellLocation(location);
        }
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Installs a package with a launcher activity on the device.
     */
    public static void install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        // The launcher filter lets a lookup of the package's launch activity find it.
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /**
     * The recommended-widgets list on a 720 x 1280 screen, fed with the store's widgets.
     */
    public static RecyclerView showList(WidgetAdapter adapter, List<WidgetsBean> widgets) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        adapter.setListData(widgets);
        // Without measure and layout the list creates no rows. Afterwards, only the rows that fit
        // in 1280 px exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /**
     * The home screen builds the widget again from the views the system keeps, as after a restart.
     */
    public static void reload() {
        // Views got from widget() before this call are stale and must be fetched again.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).reconstructWidgetViewAsIfPhoneWasRotated(WIDGET_ID);
    }

    public static View widget() {
        // Returns null while the widget has had no full update.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(WIDGET_ID);
    }
}
