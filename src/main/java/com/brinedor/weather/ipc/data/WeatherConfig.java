package com.brinedor.weather.ipc.data;

/**
 * How the widget draws the weather.
 */
public class WeatherConfig {
    /**
     * 0 Celsius, anything else Fahrenheit.
     */
    private int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    /**
     * Compare with 0: any non-zero value means Fahrenheit.
     */
    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
