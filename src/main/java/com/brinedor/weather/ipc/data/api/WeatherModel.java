package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Weather at one place and time, as the weather API sends it: the current weather, or one entry
 * of the hourly forecast.
 */
public class WeatherModel implements Parcelable {
    /**
     * The JSON "name" is the city's name.
     */
    @SerializedName("name")
    private String city;

    /**
     * Seconds since the epoch.
     */
    private long dt;

    /**
     * Null when the answer has no "main"; getCurrentTemp then gives 0.
     */
    private Main main;

    private List<Weather> weather;

    /**
     * Only temp is read; Gson skips any other key in "main".
     */
    public static class Main {
        private float temp;
    }

    /**
     * One weather condition: the API's condition id, its text and its icon code ("01d", "01n"...).
     */
    public static class Weather implements Parcelable {
        private int id;
        private String description;
        private String icon;

        public static final Parcelable.Creator<Weather> CREATOR = new Parcelable.Creator<Weather>() {
            @Override
            public Weather createFromParcel(Parcel source) {
                return new Weather(source);
            }

            @Override
            public Weather[] newArray(int size) {
                return new Weather[size];
            }
        };

        /**
         * Read order is id, description, icon, as writeToParcel writes them.
         */
        protected Weather(Parcel in) {
            this.id = in.readInt();
            this.description = in.readString();
            this.icon = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.description);
            dest.writeString(this.icon);
        }

        /**
         * The id WidgetProvider.getWeatherIconRes switches on for the first condition: 0/1 clear,
         * 2/3 few, 4/5 scattered and 6/7 broken clouds by day/night, 8 fog, 9 mist, 10 haze,
         * 11 drizzle, 12 rain, 13 shower rain, 14 heavy rain, 19 freezing rain, 15 snow, 17 sleet,
         * 18 shower snow, 16 thunderstorm.
         */
        static int iconId(List<Weather> weather) {
            // No condition gives 0, clear by day; the tests check "{}" gives 0.
            if (weather == null || weather.isEmpty()) {
                return 0;
            }
            int id = weather.get(0).id;
            String icon = weather.get(0).icon;
            // Night is an icon code ending in "n", as in "01n"; a missing icon counts as day.
            int night = icon != null && icon.endsWith("n") ? 1 : 0;
            // Order matters: single ids and narrow ranges come before the wider ranges that hold
            // them.
            if (id >= 200 && id < 300) {
                return 16;
            } else if (id >= 300 && id < 400) {
                return 11;
            } else if (id == 511) {
                // Must precede the 500s checks, or 511 would give plain rain, 12.
                return 19;
            } else if (id >= 502 && id < 510) {
                // 502 to 509. 500, 501, 510 and 512 to 519 fall through to plain rain, 12.
                return 14;
            } else if (id >= 520 && id < 600) {
                return 13;
            } else if (id >= 500 && id < 600) {
                return 12;
            } else if (id >= 611 && id < 620) {
                // 611 to 619. 620 to 699 is shower snow and 600 to 610 is snow, so both checks
                // must follow this one.
                return 17;
            } else if (id >= 620 && id < 700) {
                return 18;
            } else if (id >= 600 && id < 700) {
                return 15;
            } else if (id == 741) {
                return 8;
            } else if (id == 701) {
                // Checked before the 700s range; every other 7xx id gives haze, 10.
                return 9;
            } else if (id >= 700 && id < 800) {
                return 10;
            } else if (id == 801) {
                // 801 gives 2 by day and 3 by night.
                return 2 + night;
            } else if (id == 802) {
                return 4 + night;
            } else if (id > 802) {
                // 803 and above give broken clouds.
                return 6 + night;
            }
            // 800 and ids in no range (below 200, or 400 to 499) give clear: 0 by day, 1 by night.
            return night;
        }
    }

    public static final Parcelable.Creator<WeatherModel> CREATOR = new Parcelable.Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel source) {
            return new WeatherModel(source);
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };

    /**
     * Read order must match writeToParcel: city, dt, temperature, conditions.
     */
    protected WeatherModel(Parcel in) {
        this.city = in.readString();
        this.dt = in.readLong();
        // Main is always created here, so a model read from a parcel never has a null main; a null
        // main was written as 0.
        this.main = new Main();
        this.main.temp = in.readFloat();
        this.weather = in.createTypedArrayList(Weather.CREATOR);
    }

    public String getCity() {
        return city;
    }

    public long getDt() {
        return dt;
    }

    public String getWeatherDesc() {
        // The first condition's text only; "" when there are no conditions.
        return weather == null || weather.isEmpty() ? "" : weather.get(0).description;
    }

    public int getWeatherIconID() {
        return Weather.iconId(weather);
    }

    /**
     * In the unit the call asked for; the app asks in metric, Celsius.
     */
    public float getCurrentTemp() {
        return main == null ? 0 : main.temp;
    }

    public float getCurrentTempFah() {
        // Expects Celsius. Example: 17.25 × 9 / 5 + 32 = 63.05.
        return getCurrentTemp() * 9 / 5 + 32;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.city);
        dest.writeLong(this.dt);
        dest.writeFloat(getCurrentTemp());
        // A null list goes out as null and comes back null.
        dest.writeTypedList(weather);
    }
}
