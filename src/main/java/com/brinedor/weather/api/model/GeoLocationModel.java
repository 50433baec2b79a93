/*
 * Holds a position that Gson fills from the lookup's lat, lng and accuracy fields, and turns it
 * into an Android Location tagged with the network provider.
 */
package com.brinedor.weather.api.model;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

/**
 * A position answered by the location lookup.
 */
public class GeoLocationModel {
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lng")
    private double longitude;

    private float accuracy;

    public Location toAndroidLocation() {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }
}
