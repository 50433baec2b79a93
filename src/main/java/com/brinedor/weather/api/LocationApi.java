package com.brinedor.weather.api;

import com.brinedor.weather.api.model.GeoLocationModel;
import com.brinedor.weather.api.model.WrapData;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Looks a position up from a GSM cell or a WiFi access point. The lookup server has its own host,
 * so the paths are absolute.
 */
public interface LocationApi {

    /**
     * GSM cell identity: mobile country code, mobile network code, location area code and cell id.
     */
    @GET("http://geo.location.example/cell")
    Observable<WrapData<GeoLocationModel>> requestCellLocation(@Query("mcc") int mcc,
                                                               @Query("mnc") int mnc,
                                                               @Query("lac") int lac,
                                                               @Query("cid") int cid,
                                                               @Query("v") String version);

    /**
     * Looked up by the access point's BSSID alone. Both calls answer inside the WrapData envelope.
     */
    @GET("http://geo.location.example/wifi")
    Observable<WrapData<GeoLocationModel>> requestWifiLocation(@Query("bssid") String bssid,
                                                               @Query("v") String version);
}
