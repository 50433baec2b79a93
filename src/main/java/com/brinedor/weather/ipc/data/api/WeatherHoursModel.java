package com.brinedor.weather.ipc.data.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The hourly forecast: each entry has the current weather's shape, with its time in getDt().
 */
public class WeatherHoursModel {
    /**
     * JSON "list"; the tests expect entries 3 hours apart. Null when the key is missing.
     */
    @SerializedName("list")
    private List<WeatherModel> hours;

    public List<WeatherModel> getHours() {
        return hours;
    }
}
