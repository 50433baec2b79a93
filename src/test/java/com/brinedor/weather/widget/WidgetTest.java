/*
 * Drives the widget end to end under Robolectric. Each test begins in a fresh process with the
 * phone on one WiFi access point, then reaches the app only through the broadcasts, service starts
 * and clicks that HomeScreen and these helpers stand in for. Checks read the views back from the
 * AppWidgetManager shadow. Text is compared as bitmaps rendered by BitmapUtil with the same color
 * and size, and icons by the resource id their drawable was created from. refreshStarted reads and
 * then clears the queue of started services, so each call sees only the starts since the previous
 * call.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.api.ApiClient;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.ColorUtil;
import com.brinedor.weather.widget.util.DateFormatUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * What the widget does, each started the way the system or the home screen starts it, against the
 * stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private Application app;

    @Before
    public void setUp() {
        app = HomeScreen.newProcess();
        HomeScreen.placePhone("a4:5e:60:c2:11:09", null);  // a Paris access point
    }

    private View view(int id) {
        return HomeScreen.widget().findViewById(id);
    }

    /**
     * The widget draws its text as bitmaps in ImageViews, so sameAs compares pixels against a
     * bitmap from the same helper. Any difference in text, color or pixel size fails, and the text
     * serves as the failure message.
     */
    private void assertShows(String text, View view, int color, int sizeDimen) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int size = app.getResources().getDimensionPixelSize(sizeDimen);
        assertTrue(text, shown.sameAs(BitmapUtil.createTextBitmap(app, text, color, size, -1)));
    }

    private int iconOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Delivers a broadcast; its receivers run, the services they start do not.
     */
    private void deliver(Intent intent) {
        // sendBroadcast only queues delivery. Idling the main looper is what runs the receivers'
        // onReceive.
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric registers manifest receivers with their actions only, so a broadcast that carries
     * a package: URI reaches no receiver: the system's part is played here.
     */
    private void deliverPackage(String action) {
        // Calling the receiver directly means that only InstallationReceiver sees the change, with
        // the same package URI the system would attach.
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + AppStateUtil.MAIN_APP_PACKAGE)));
        ShadowLooper.idleMainLooper();
    }

    private boolean refreshStarted() {
        // Only the first queued start is examined, then all starts are cleared. A start with any
        // other action counts as no refresh.
        Intent started = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        return started != null && WeatherClientService.REQUEST_WEATHER_DATA.equals(started.getAction());
    }

    private void tap(int id) {
        // settle then delivers whatever the click queued and runs each service start that follows
        // from it.
        view(id).performClick();
        HomeScreen.settle();
    }

    @Test
    public void addingTheWidgetShowsTheWeatherWhereThePhoneIs() {
        HomeScreen.addWidget();
        assertShows("Paris", view(R.id.city), ColorUtil.getPrimaryColor(), R.dimen.city_size);
        assertShows("few clouds", view(R.id.weather_des), ColorUtil.getPrimaryColor(), R.dimen.widget_desc_size);
        assertShows("17°", view(R.id.temp), ColorUtil.getTempColor(), R.dimen.widget_sp);
        assertEquals(R.mipmap.fewclouds, iconOf(R.id.icon_weather));
        // The three days after today, with their own icons.
        long todayNoon = System.currentTimeMillis() / 1000 / 86400 * 86400 + 12 * 3600;
        int[] slots = {R.id.ll_item1, R.id.ll_item2, R.id.ll_item3};
        int[] icons = {R.mipmap.clear, R.mipmap.tstorms, R.mipmap.rain};
        for (int i = 0; i < 3; i++) {
            ViewGroup slot = (ViewGroup) view(slots[i]);
            // Exactly one child per slot, so a redraw must leave each slot with a single day view.
            assertEquals(1, slot.getChildCount());
            assertShows(DateFormatUtil.formatWeekday(todayNoon + (i + 1) * 86400L), slot.findViewById(R.id.item_week),
                    ColorUtil.getPrimaryColor(), R.dimen.widget_text);
            ImageView icon = slot.findViewById(R.id.item_weather);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void laterUpdateRedrawsFromTheCacheAtOnce() {
        // The second argument is null, which is why the week row is expected to stay empty below.
        WeatherDataManager.getInstance(app).saveModel(new WeatherSetModel(ApiClient.weatherService(app)
                .getWeatherByCity("Tokyo", "metric", ApiClient.appId(app), "en").toBlocking().first(), null));
        HomeScreen.setOnline(false);  // no fetch can replace it
        HomeScreen.addWidget();
        assertShows("Tokyo", view(R.id.city), ColorUtil.getPrimaryColor(), R.dimen.city_size);
        assertShows("-2°", view(R.id.temp), ColorUtil.getTempColor(), R.dimen.widget_sp);
        assertEquals(R.mipmap.nt_clear, iconOf(R.id.icon_weather));
        // No daily data: the week row stays empty.
        assertEquals(0, ((ViewGroup) view(R.id.ll_item1)).getChildCount());
    }

    @Test
    public void noCacheAndNoNetworkDrawNothing() {
        HomeScreen.setOnline(false);
        HomeScreen.addWidget();
        // getViewFor gives null because no views were ever pushed for WIDGET_ID.
        assertNull(HomeScreen.widget());
    }

    @Test
    public void fahrenheitWhenTheConfigSaysSo() {
        // With WeatherConfig(1), the weather shown as 17° in the first test is expected as 63°,
        // close to 17 × 9 / 5 + 32 = 62.6.
        App.getInstance().setConfig(new WeatherConfig(1));
        HomeScreen.addWidget();
        assertShows("63°", view(R.id.temp), ColorUtil.getTempColor(), R.dimen.widget_sp);
    }

    @Test
    public void noConfigLeavesTheWidgetUndrawn() {
        App.getInstance().setConfig(null);
        HomeScreen.addWidget();
        assertNull(HomeScreen.widget());
    }

    @Test
    public void refreshButtonShowsTheSpinnerFetchesAndComesBack() throws Exception {
        HomeScreen.addWidget();
        view(R.id.iv_refresh).performClick();
        HomeScreen.runNextService();  // the click, handed on to the widget
        // Idling again delivers what handling the click queued on the main looper, before the
        // button and spinner are read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertTrue(refreshStarted());
        // Whether or not the fetch answers, the button is back after 5 s.
        Thread.sleep(6000);
        // reload rebuilds the view from the RemoteViews that HomeScreen keeps with partial updates
        // merged in, so the restored button must come from those merges.
        HomeScreen.reload();
        assertShows("Paris", view(R.id.city), ColorUtil.getPrimaryColor(), R.dimen.city_size);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
    }

    @Test
    public void tapsOpenTheStorePageWithoutTheMainAppAndLaunchItWithIt() {
        HomeScreen.addWidget();
        assertEquals(R.mipmap.weather_logo, iconOf(R.id.iv_setting));
        // Both the whole layout and the top-right icon are tapped, and each must lead to the same
        // place.
        for (int id : new int[]{R.id.relativeLayout, R.id.iv_setting}) {
            tap(id);
            assertEquals(Uri.parse(AppStateUtil.MAIN_APP_MARKET_LINK), shadowOf(app).getNextStartedActivity().getData());
        }
        HomeScreen.install(AppStateUtil.MAIN_APP_PACKAGE);
        // Installing alone changes no views. The periodic alarm, the refresh it runs and reload
        // are what must bring up the settings icon.
        deliver(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        HomeScreen.settle();
        HomeScreen.reload();
        assertEquals(R.mipmap.icon_settings, iconOf(R.id.iv_setting));
        for (int id : new int[]{R.id.relativeLayout, R.id.iv_setting}) {
            tap(id);
            assertEquals(AppStateUtil.MAIN_APP_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        }
    }

    @Test
    public void customSkinSetsTheBlurredPictureAsBackground() throws Exception {
        HomeScreen.addWidget();
        // 20 × 10 pixels: columns 0–9 are black and 10–19 are white, giving one sharp edge between
        // columns 9 and 10.
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                picture.setPixel(x, y, Color.WHITE);
            }
        }
        File file = new File(app.getFilesDir(), "skin.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The skin click is expected to read its picture from the path stored under this key.
        PrefsUtil.putString(app, "KEY_LASTEST_WIDGET_BACKGROUND", file.getPath());
        // Sent by action only, so every receiver registered for that action gets it.
        deliver(new Intent("com.fidgetspinner.weather.widget.CLICK_SKIN"));
        deliver(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));  // a weather update keeps it
        HomeScreen.settle();
        HomeScreen.reload();
        assertShows("Paris", view(R.id.city), ColorUtil.getPrimaryColor(), R.dimen.city_size);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
        // The width stays 20, so the blur keeps the size. Pixels at x 2 and x 17 lie far from the
        // edge and stay pure black and white, while x 9, beside the edge, must have a red value
        // strictly between 0 and 255.
        assertEquals(20, shown.getWidth());
        assertEquals(Color.BLACK, shown.getPixel(2, 5));
        assertEquals(Color.WHITE, shown.getPixel(17, 5));
        int edge = Color.red(shown.getPixel(9, 5));
        assertTrue("blurred edge " + edge, edge > 0 && edge < 255);
    }

    @Test
    public void mainAppInstalledAndRemovedSwitchTheIconAndTaps() {
        HomeScreen.addWidget();
        HomeScreen.install(AppStateUtil.MAIN_APP_PACKAGE);
        // The package is installed before the broadcast, so the receiver finds it when it checks.
        deliverPackage(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(AppStateUtil.MAIN_APP_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(refreshStarted());
        HomeScreen.reload();
        assertShows("Paris", view(R.id.city), ColorUtil.getPrimaryColor(), R.dimen.city_size);
        assertEquals(R.mipmap.icon_settings, iconOf(R.id.iv_setting));
        tap(R.id.relativeLayout);
        assertEquals(AppStateUtil.MAIN_APP_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Removed before the broadcast for the same reason: the receiver should see the package
        // gone.
        shadowOf(app.getPackageManager()).removePackage(AppStateUtil.MAIN_APP_PACKAGE);
        deliverPackage(Intent.ACTION_PACKAGE_REMOVED);
        HomeScreen.reload();
        assertEquals(R.mipmap.weather_logo, iconOf(R.id.iv_setting));
        tap(R.id.iv_setting);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Only the first install launches it.
        deliverPackage(Intent.ACTION_PACKAGE_ADDED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(refreshStarted());
    }

    @Test
    public void networkBackRefreshesAtMostEvery30Minutes() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // This first delivery counts as a change, because newProcess reset wasConnected to false
        // while the shadow reports a connected network.
        deliver(change);
        assertTrue(refreshStarted());
        deliver(change);  // still connected: no change
        assertFalse(refreshStarted());
        HomeScreen.setOnline(false);
        deliver(change);
        HomeScreen.setOnline(true);
        deliver(change);  // back, but within 30 min
        assertFalse(refreshStarted());
        // Backdates the last refresh 31 minutes, 31 × 60 × 1000 = 1,860,000 ms, which is past the
        // 30 minute limit. The offline-then-online pair that follows is then a real change that
        // may refresh.
        PrefsUtil.putLong(app, "connective_state", System.currentTimeMillis() - 31 * 60 * 1000);
        HomeScreen.setOnline(false);
        deliver(change);
        HomeScreen.setOnline(true);
        deliver(change);
        assertTrue(refreshStarted());
    }

    @Test
    public void screenOnRefreshesAtMostEvery10Minutes() {
        HomeScreen.addWidget();
        // Without the main app the widget shows its spinner, which fetches.
        deliver(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertTrue(refreshStarted());
        deliver(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(refreshStarted());
        // Backdates the last refresh 11 minutes, 660,000 ms, past the 10 minute limit. Installing
        // the main app first checks that screen-on still refreshes with it present.
        PrefsUtil.putLong(app, "screen_on", System.currentTimeMillis() - 11 * 60 * 1000);
        HomeScreen.install(AppStateUtil.MAIN_APP_PACKAGE);
        deliver(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(refreshStarted());
    }

    @Test
    public void periodicAlarmRefreshesOnlyWhileAWidgetIsOnTheHomeScreen() {
        deliver(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        assertFalse(refreshStarted());
        HomeScreen.addWidget();
        deliver(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        assertTrue(refreshStarted());
    }

    @Test
    public void removingTheLastWidgetStopsTheService() {
        HomeScreen.addWidget();
        // DISABLED is the broadcast the system sends when the provider's last widget goes. The
        // stopped-service queue shows WeatherClientService was stopped in response.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(HomeScreen.provider()));
        assertEquals(WeatherClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
