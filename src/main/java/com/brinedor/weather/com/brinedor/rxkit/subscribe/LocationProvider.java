/*
 * Finds the device's position from the networks it is attached to. It sends the connected Wi-Fi
 * access point's BSSID, or the GSM cell's operator and cell identifiers, to LocationApi, and each
 * lookup first checks a cache kept in memory and in preferences, which successful Wi-Fi replies
 * fill. requestLocation runs both lookups at once and emits the first location with valid
 * coordinates, or null when neither gives one. One process-wide instance holds the application
 * context and the API used by both lookups. Failures along the way become a null item or an empty
 * stream rather than an error.
 */
package com.brinedor.weather.com.brinedor.rxkit.subscribe;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.brinedor.weather.api.LocationApi;
import com.brinedor.weather.api.model.GeoLocationModel;
import com.brinedor.weather.api.model.WrapData;
import com.brinedor.weather.base.utils.CoordinateUtil;
import com.brinedor.weather.base.utils.NetworkState;
import com.brinedor.weather.widget.util.PrefsUtil;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Used to provide location with network request
 */
public class LocationProvider {
    /**
     * Preference keys are this prefix plus the lookup key, e.g. location_ followed by a BSSID or
     * by the cell key.
     */
    private static final String cacheKeyPrefix = "location_";
    private static final String apiVersion = "1.1";
    /**
     * One-entry memory cache: only the most recently stored key and location are held here, while
     * preferences keep one entry per key.
     */
    private String cachedKey;
    private Location cachedLocation;

    private Context context;
    private LocationApi api;

    /**
     * volatile together with the double check in getInstance lets threads see a fully built
     * instance without locking on every call; the first call's context and api are kept, and later
     * arguments are ignored.
     */
    private static volatile LocationProvider instance;

    private LocationProvider(Context context, LocationApi api) {

        // The application context is held because this singleton lives as long as the process, and
        // keeping an Activity would keep it alive too.
        this.context = context.getApplicationContext();
        this.api = api;
    }

    private static LocationProvider getInstance(Context context, LocationApi api) {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null) {
                    instance = new LocationProvider(context, api);
                }
            }
        }
        return instance;
    }

    private void clearCache() {
        if (context != null) {
            context = null;
        }
        if (api != null) {
            api = null;
        }
    }

    /**
     * Emits nothing when there is no context or network, and otherwise exactly one value: the
     * first location whose coordinates pass CoordinateUtil. If both lookups finish without one,
     * first() fails with NoSuchElementException and onErrorReturn turns that into null.
     */
    public static Observable<Location> requestLocation(Context context, LocationApi api) {
        // With no context or no network, no lookup is attempted.
        if (context == null || NetworkState.getNetworkState(context) == NetworkState.NONE) {
            return Observable.empty();
        }
        LocationProvider provider = getInstance(context, api);
        // Both lookup methods run here on the caller's thread, so their system-service queries
        // happen at once; subscribeOn moves only the subscription, with the cache reads and
        // requests, onto the io scheduler.
        return Observable.merge(provider.getWifiLocation(), provider.getCellLocation())
                .first(LocationProvider::isLocationValid)
                .onErrorReturn(LocationProvider::locationErrorToNull)
                .subscribeOn(Schedulers.io());
    }

    private static Boolean isLocationValid(Location targetLocation) {
        return targetLocation != null && CoordinateUtil.isValidCoordinate(
                targetLocation.getLatitude(), targetLocation.getLongitude());
    }

    private void cacheLocation(String key, Location location) {
        storeLocation(key, location);
    }

    /**
     * Stores the location in memory and as "latitude,longitude" text, e.g. 51.5 and -0.12 become
     * "51.5,-0.12" under location_ plus the key; an empty key or a null location stores nothing.
     */
    private void storeLocation(String key, Location location) {
        if (!TextUtils.isEmpty(key) && location != null) {
            cachedKey = key;
            cachedLocation = location;
            String locationStringForSP = location.getLatitude() + "," + location.getLongitude();
            PrefsUtil.putString(context, cacheKeyPrefix + key, locationStringForSP);
        }
    }

    private Observable<Location> loadCachedLocation(final String key) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(Subscriber<? super Location> subscriber) {
                emitCachedLocation(subscriber);
            }

            public void emitCachedLocation(Subscriber<? super Location> subscriber) {
                // Emits at most one location and then completes, so a miss gives an empty stream
                // and the network source decides; the memory entry is used only when the key
                // matches the last one stored.
                if (!subscriber.isUnsubscribed()) {
                    if (!TextUtils.isEmpty(key)) {
                        if (key.equals(cachedKey) && cachedLocation != null) {
                            subscriber.onNext(cachedLocation);
                        } else {
                            String location = PrefsUtil.getString(context, cacheKeyPrefix + key,
                                    null);
                            // Only text that splits into exactly two parts becomes a Location. A
                            // part that Double.valueOf cannot parse throws, and the onErrorReturn
                            // below turns that into a null, which the callers' found checks skip.
                            if (!TextUtils.isEmpty(location)) {
                                String[] latlng = location.split(",");
                                if (latlng.length == 2) {
                                    Location locationInfo = new Location("");
                                    locationInfo.setLatitude(Double.valueOf(latlng[0]));
                                    locationInfo.setLongitude(Double.valueOf(latlng[1]));
                                    subscriber.onNext(locationInfo);
                                }
                            }
                        }
                    }
                    subscriber.onCompleted();
                }
            }
        }).onErrorReturn(LocationProvider::cacheErrorToNull);
    }

    /**
     * Any failure in this lookup, such as a too-short operator string or a cell location that is
     * not GSM, falls back to Observable.empty().
     */
    private Observable<Location> getCellLocation() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            String operator = tm.getNetworkOperator();
            int mcc = Integer.parseInt(operator.substring(0, 3));
            int mnc = Integer.parseInt(operator.substring(3));

            // getCellLocation can also return null, which fails at getLac and ends in the same
            // empty result.
            GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
            int lac = location.getLac();
            int cid = location.getCid();

            // The key is the four numbers joined without separators: operator "12345" gives 123
            // and 45, and with area 6 and cell 78 the key is "12345678".
            StringBuilder cacheKeyBuilder = new StringBuilder();
            cacheKeyBuilder.append(mcc).append(mnc).append(lac).append(cid);
            String cacheKey = cacheKeyBuilder.toString();

            Observable<Location> networkLocationObservable = api
                    .requestCellLocation(mcc, mnc, lac, cid, apiVersion)
                    .filter(LocationProvider::isCellResultSuccess)
                    .map(LocationProvider::cellResultToLocation);
            // The cached and network sources race and the first non-null location wins; if neither
            // gives one, first() fails and the error becomes a null, which requestLocation's
            // validity check passes over.
            return Observable.merge(loadCachedLocation(cacheKey), networkLocationObservable)
                    .first(LocationProvider::isCellLocationFound)
                    .onErrorReturn(LocationProvider::cellErrorToNull);
        } catch (Exception e) {
            return Observable.empty();
        }
    }

    static Location cellErrorToNull(Throwable throwable) {
        return null;
    }

    private static Boolean isCellResultSuccess(WrapData data) {
        return data != null && data.isSuccessed();
    }

    private static Location cellResultToLocation(WrapData data) {
        return ((GeoLocationModel) data.getData()).toAndroidLocation();
    }

    static Boolean isCellLocationFound(Location location) {
        return location != null;
    }

    private Observable<Location> getWifiLocation() {

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                String bssid = wifiManager.getConnectionInfo().getBSSID();
                // Without Wi-Fi enabled, or without a BSSID of at least ten characters, no request
                // is made and the stream is empty.
                if (!TextUtils.isEmpty(bssid) && bssid.length() >= 10) {
                    // A successful reply is stored under the BSSID as it passes. A request error
                    // becomes a null item, which the found check skips, so the race ends empty
                    // instead of failing.
                    Observable<Location> networkLocationObservable = api
                            .requestWifiLocation(bssid, apiVersion)
                            .filter(LocationProvider::isWifiResultSuccess)
                            .map(LocationProvider::wifiResultToLocation)
                            .doOnNext(location -> cacheLocation(bssid, location))
                            .onErrorReturn(LocationProvider::wifiRequestErrorToNull);

                    return Observable.merge(loadCachedLocation(bssid), networkLocationObservable)
                            .first(LocationProvider::isWifiLocationFound)
                            .onErrorReturn(LocationProvider::wifiErrorToNull);
                }
            }
        } catch (Exception e) {
            return Observable.empty();
        }
        return Observable.empty();
    }

    static Location wifiErrorToNull(Throwable throwable) {
        return null;
    }

    private static Boolean isWifiResultSuccess(WrapData data) {
        return data != null && data.isSuccessed();
    }

    private static Location wifiResultToLocation(WrapData data) {
        return ((GeoLocationModel) data.getData()).toAndroidLocation();
    }

    private static Boolean isWifiLocationFound(Location location) {
        return location != null;
    }

    private static Location wifiRequestErrorToNull(Throwable throwable) {
        return null;
    }

    private static Location cacheErrorToNull(Throwable throwable) {
        return null;
    }

    private static Location locationErrorToNull(Throwable throwable) {
        return null;
    }

}
