package com.brinedor.weather.base.utils;

public class CoordinateUtil {

    /**
     * In range, and not 0,0, which a failed lookup gives.
     */
    public static boolean isValidCoordinate(double lat, double lng) {
        // Bounds are inclusive. Only exactly 0,0 fails; (0, 10) passes.
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && (lat != 0 || lng != 0);
    }
}
