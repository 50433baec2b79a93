package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

public class App extends Application {
    /**
     * Set in onCreate; null until the Application has been created.
     */
    private static App instance;

    /**
     * Celsius until set otherwise; null leaves the widget undrawn.
     */
    private WeatherConfig config = new WeatherConfig(0);

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so components started in this process find getInstance() non-null.
        instance = this;
        // The system sends SCREEN_ON and SCREEN_OFF only to receivers registered at run time.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenListenerReceiver(), filter);
    }

    public WeatherConfig getConfig() {
        return config;
    }

    public void setConfig(WeatherConfig config) {
        // Held in memory only; a new process starts again at Celsius.
        this.config = config;
    }
}
