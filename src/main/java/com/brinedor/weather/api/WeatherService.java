/*
 * Declares the Retrofit endpoints the app calls, each returning an RxJava 1 Observable that
 * performs its HTTP request when subscribed. The weather and forecast methods come in pairs, one
 * keyed by latitude and longitude and one by city name. They use relative paths resolved against
 * the base URL the Retrofit instance is built with, while the widget-store methods use absolute
 * URLs, which Retrofit takes as given instead of that base. Every weather and forecast call sends
 * units, an app ID and a language as query parameters.
 */
package com.brinedor.weather.api;

import com.brinedor.weather.api.model.NewWidgetBean;
import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.api.model.WidgetsList;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Used to do some request with api from service
 */
public interface WeatherService {

    /**
     * The three accepted values for the echelon path segment of reportWidgetInstall; each value
     * equals its constant's name, so passing secondEchelon posts to widget/secondEchelon.
     */
    String firstEchelon = "firstEchelon";
    String secondEchelon = "secondEchelon";
    String thirdEchelon = "thirdEchelon";

    /**
     * Source-retention marker for those echelon strings: it is dropped at compile time, so neither
     * Retrofit nor the runtime checks that a caller passes one of the three constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Echelon {
    }

    /**
     * Retrofit writes each float as its decimal text, so latitude 51.5f is sent as lat=51.5, and a
     * null String argument drops that query parameter from the URL.
     */
    @GET("data/2.5/weather")
    Observable<WeatherModel> getWeather(@Query("lat") float latitude,
                                        @Query("lon") float longitude,
                                        @Query("units") String units,
                                        @Query("APPID") String appID,
                                        @Query("lang") String language);

    @GET("data/2.5/weather")
    Observable<WeatherModel> getWeatherByCity(@Query("q") String cityName,
                                              @Query("units") String units,
                                              @Query("APPID") String appId,
                                              @Query("lang") String language);

    /**
     * cnt limits how many forecast entries are asked for; being a primitive int it is always sent,
     * unlike the String parameters.
     */
    @GET("data/2.5/forecast")
    Observable<WeatherHoursModel> getHourlyForecast(@Query("lat") float latitude,
                                                    @Query("lon") float longitude,
                                                    @Query("units") String units,
                                                    @Query("APPID") String appID,
                                                    @Query("cnt") int count,
                                                    @Query("lang") String language);

    @GET("data/2.5/forecast")
    Observable<WeatherHoursModel> getHourlyForecastByCity(@Query("q") String cityName,
                                                          @Query("units") String units,
                                                          @Query("APPID") String appID,
                                                          @Query("cnt") int count,
                                                          @Query("lang") String language);

    @GET("data/2.5/forecast/daily")
    Observable<WeatherDailyModel> getDailyForecast(@Query("lat") float latitude,
                                                   @Query("lon") float longitude,
                                                   @Query("cnt") int count,
                                                   @Query("units") String units,
                                                   @Query("APPID") String appID,
                                                   @Query("lang") String language);

    @GET("data/2.5/forecast/daily")
    Observable<WeatherDailyModel> getDailyForecastByCity(@Query("q") String cityName,
                                                         @Query("cnt") int count,
                                                         @Query("units") String units,
                                                         @Query("APPID") String appID,
                                                         @Query("lang") String language);

    /**
     * Pages through one widget category with limit and skip passed as strings, e.g. limit "20" and
     * skip "40" ask for the third page of twenty.
     */
    @GET("http://cdn.cmsapi.widgetstore.example/weather/widgets")
    Observable<List<WidgetsBean>> getWidgets(@Query("category_id") String category,
                                             @Query("version") String versionName,
                                             @Query("lang") String language,
                                             @Query("limit") String limit,
                                             @Query("skip") String offset);

    /**
     * Posts with no request body: the echelon fills the {echelon} path segment, and the
     * installation ID and service version go in the query string.
     */
    @POST("http://cmsapi.widgetstore.example/weather/widget/{echelon}")
    Observable<WidgetsList> reportWidgetInstall(@Path("echelon") @WeatherService.Echelon String echelon,
                                                @Query("installationId") String installationId,
                                                @Query("version") int service_version);

    @GET("http://cdn.cmsapi.widgetstore.example/weather/widget/recommend")
    Observable<List<NewWidgetBean>> getRecommendWidgets(@Query("package") String packageName);
}
