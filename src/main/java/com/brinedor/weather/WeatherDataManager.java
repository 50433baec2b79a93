/*
 * Caches the most recent WeatherSetModel as Gson JSON under a single preferences key, behind a
 * lazily created process-wide instance. saveModel overwrites that one entry and getCachedModel
 * parses it back, so the cached weather survives process restarts.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.google.gson.Gson;

/**
 * Keeps the last weather fetched, in preferences, so that it outlives the app's process.
 */
public class WeatherDataManager {
    private static final String KEY_CACHED_MODEL = "cached_weather";
    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile WeatherDataManager instance;

    private final Context context;
    private final Gson gson = new Gson();

    private WeatherDataManager(Context context) {
        // Keeps the application context so the singleton holds no Activity or Service. Only the
        // first caller's context is used; later ones are ignored.
        this.context = context.getApplicationContext();
    }

    public static WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WeatherDataManager.class) {
                if (instance == null) {
                    instance = new WeatherDataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Null when nothing has been fetched yet.
     */
    public WeatherSetModel getCachedModel() {
        String json = PrefsUtil.getString(context, KEY_CACHED_MODEL, null);
        return json == null ? null : gson.fromJson(json, WeatherSetModel.class);
    }

    public void saveModel(WeatherSetModel model) {
        PrefsUtil.putString(context, KEY_CACHED_MODEL, gson.toJson(model));
    }
}
