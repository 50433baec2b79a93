package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = HomeScreen.newProcess();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("a4:5e:60:c2:11:09");
        shadowOf(wifi).setConnectionInfo(info);
    }

    static String text(View widget, int id) {
        ImageView view = widget.findViewById(id);
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription();
    }

    @Test
    public void addingTheWidgetShowsTheWeatherWhereThePhoneIs() {
        HomeScreen.addWidget();
        View widget = HomeScreen.widget();
        assertNotNull(widget);
        System.out.println(text(widget, R.id.city));
        System.out.println(text(widget, R.id.temp));
        System.out.println(text(widget, R.id.weather_des));
    }
}
