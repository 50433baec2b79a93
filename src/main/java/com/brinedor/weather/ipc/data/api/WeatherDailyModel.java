/*
 * Holds the daily forecast list that Gson fills from the API's list key, with one WeatherDailyInfo
 * per day holding its timestamp and conditions. Both levels are Parcelable. The outer model writes
 * the list as a typed list, and each entry writes its dt followed by its condition list; both are
 * read back in that order. Each day's icon id is computed from its conditions by the shared rule
 * in WeatherModel.Weather.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The daily forecast, one entry a day from today.
 */
public class WeatherDailyModel implements Parcelable {
    @SerializedName("list")
    private List<WeatherDailyInfo> weathers;

    public static class WeatherDailyInfo implements Parcelable {
        private long dt;

        private List<WeatherModel.Weather> weather;

        public static final Parcelable.Creator<WeatherDailyInfo> CREATOR = new Parcelable.Creator<WeatherDailyInfo>() {
            @Override
            public WeatherDailyInfo createFromParcel(Parcel source) {
                return new WeatherDailyInfo(source);
            }

            @Override
            public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };

        protected WeatherDailyInfo(Parcel in) {
            // Read order must match writeToParcel: dt first, then the conditions.
            this.dt = in.readLong();
            // Pairs with writeTypedList below. A null list written there comes back as null, not
            // empty.
            this.weather = in.createTypedArrayList(WeatherModel.Weather.CREATOR);
        }

        /**
         * Seconds since the epoch, as the API sends it.
         */
        public long getDt() {
            return dt;
        }

        /**
         * Delegates to WeatherModel.Weather.iconId, so a day with no conditions gets 0, the same
         * id as clear by day.
         */
        public int getWeatherIconID() {
            return WeatherModel.Weather.iconId(weather);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.dt);
            dest.writeTypedList(weather);
        }
    }

    public static final Parcelable.Creator<WeatherDailyModel> CREATOR = new Parcelable.Creator<WeatherDailyModel>() {
        @Override
        public WeatherDailyModel createFromParcel(Parcel source) {
            return new WeatherDailyModel(source);
        }

        @Override
        public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    protected WeatherDailyModel(Parcel in) {
        // Only the Parcelable path uses this constructor; it reads the list written by
        // writeToParcel.
        this.weathers = in.createTypedArrayList(WeatherDailyInfo.CREATOR);
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A typed list writes only the entries' fields, without class names, so the read above
        // must use WeatherDailyInfo.CREATOR.
        dest.writeTypedList(weathers);
    }
}
