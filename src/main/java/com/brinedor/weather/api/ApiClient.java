/*
 * Builds one shared Retrofit instance on first use, with Gson conversion and RxJava Observables as
 * call results. It hands out service interfaces and the API key read from string resources. Both
 * service factories go through retrofit(), so they share its converter, call adapter and base URL.
 */
package com.brinedor.weather.api;

import android.content.Context;

import com.brinedor.weather.widget.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one Retrofit client, on the weather API's base URL (R.string.weather_api_base_url);
 * the widget store and the location lookup have absolute URLs.
 */
public class ApiClient {
    private static volatile Retrofit retrofit;

    private static Retrofit retrofit(Context context) {
        // Double-checked lock: the second null check inside the lock stops two threads that both
        // saw null from each building a client.
        if (retrofit == null) {
            synchronized (ApiClient.class) {
                if (retrofit == null) {
                    retrofit = new Retrofit.Builder()
                            .baseUrl(context.getString(R.string.weather_api_base_url))
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                            .build();
                }
            }
        }
        return retrofit;
    }

    public static WeatherService weatherService(Context context) {
        // Creates a fresh service proxy on each call. The client underneath is the same shared
        // one.
        return retrofit(context).create(WeatherService.class);
    }

    public static LocationApi locationApi(Context context) {
        return retrofit(context).create(LocationApi.class);
    }

    public static String appId(Context context) {
        return context.getString(R.string.weather_app_id);
    }
}
