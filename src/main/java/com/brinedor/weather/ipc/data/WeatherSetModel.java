/*
 * Pairs the current weather with the daily forecast, so the service can send both in one broadcast
 * extra and the cache can store them as one JSON value. writeToParcel writes each part with
 * writeParcelable, and the Parcel constructor reads them back in the same order through CREATOR.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * What the widget draws: the current weather and the daily forecast.
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.dailyModel = dailyModel;
    }

    /**
     * Required by the Parcelable contract: readParcelable on the receiving side finds the creator
     * by this exact field name.
     */
    public static final Parcelable.Creator<WeatherSetModel> CREATOR = new Parcelable.Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel source) {
            return new WeatherSetModel(source);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };

    /**
     * Read order must match writeToParcel: weather, then daily forecast; either may be null.
     */
    protected WeatherSetModel(Parcel in) {
        // Each part's own class loader is passed so the nested Parcelable classes can be resolved
        // when unparcelled in another component.
        this.weatherModel = in.readParcelable(WeatherModel.class.getClassLoader());
        this.dailyModel = in.readParcelable(WeatherDailyModel.class.getClassLoader());
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each part's class name before its fields, which is what lets the
        // reads above find the right creator.
        dest.writeParcelable(this.weatherModel, flags);
        dest.writeParcelable(this.dailyModel, flags);
    }
}
