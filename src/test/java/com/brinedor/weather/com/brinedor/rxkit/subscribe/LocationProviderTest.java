/*
 * Tests LocationProvider.requestLocation, which turns the phone's WiFi access point or GSM cell
 * into a Location. Each test places the phone with HomeScreen.placePhone and then blocks on the
 * returned Observable. setUp starts each test from HomeScreen.newProcess, which clears the
 * singletons and runs IO-scheduled work in line, so a lookup has finished by the time locate
 * returns. Tests use either the ApiClient location API or the stopped API, whose every call fails
 * and adds to lookups, to tell a served answer from a cached one.
 */
package com.brinedor.weather.com.brinedor.rxkit.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.brinedor.weather.api.ApiClient;
import com.brinedor.weather.api.LocationApi;
import com.brinedor.weather.api.model.GeoLocationModel;
import com.brinedor.weather.api.model.WrapData;
import com.brinedor.weather.widget.HomeScreen;
import com.brinedor.weather.widget.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import rx.Observable;

/**
 * requestLocation from the phone's WiFi access point or GSM cell, against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    private static final String PARIS_BSSID = "a4:5e:60:c2:11:09";
    /**
     * Same "mccmnc,lac,cid" form that placePhone splits on commas into operator, LAC and CID.
     */
    private static final String TOKYO_CELL = "44010,3305,88120";
    private Application app;
    /**
     * Calls made to the stopped API. JUnit creates a new instance for each test method, so this
     * starts at zero in every test.
     */
    private int lookups;

    /**
     * The lookup server, stopped: every lookup fails.
     */
    private final LocationApi stopped = new LocationApi() {
        @Override
        public Observable<WrapData<GeoLocationModel>> requestCellLocation(int mcc, int mnc, int lac, int cid, String version) {
            // The call is counted before it fails, so noNetworkCompletesWithoutALookup can prove
            // that no call was made at all.
            lookups++;
            return Observable.error(new IOException("stopped"));
        }

        @Override
        public Observable<WrapData<GeoLocationModel>> requestWifiLocation(String bssid, String version) {
            lookups++;
            return Observable.error(new IOException("stopped"));
        }
    };

    @Before
    public void setUp() {
        app = HomeScreen.newProcess();
    }

    private Location locate(LocationApi api) {
        // single() throws unless exactly one item is emitted, so callers expect one Location or
        // null. A run that emits nothing needs toList instead.
        return LocationProvider.requestLocation(app, api).toBlocking().single();
    }

    @Test
    public void wifiFirstThenTheCell() {
        HomeScreen.placePhone(PARIS_BSSID, TOKYO_CELL);
        Location location = locate(ApiClient.locationApi(app));
        assertEquals(48.858, location.getLatitude(), 1e-6);
        assertEquals(2.294, location.getLongitude(), 1e-6);
        // With WiFi off but the same cell, the cell's coordinates are expected, so WiFi is
        // consulted first when it is present.
        HomeScreen.placePhone(null, TOKYO_CELL);
        location = locate(ApiClient.locationApi(app));
        assertEquals(35.681, location.getLatitude(), 1e-6);
        assertEquals(139.767, location.getLongitude(), 1e-6);
    }

    @Test
    public void wifiLocationIsCachedInPreferences() {
        HomeScreen.placePhone(PARIS_BSSID, null);
        locate(ApiClient.locationApi(app));
        // The cached form is "lat,lng" stored under "location_" plus the BSSID.
        assertEquals("48.858,2.294", PrefsUtil.getString(app, "location_" + PARIS_BSSID, null));
        // Preferences are not touched by newProcess, so the stopped API can only yield the
        // latitude from that cache.
        HomeScreen.newProcess();
        assertEquals(48.858, locate(stopped).getLatitude(), 1e-6);
    }

    @Test
    public void unknownPlacesAndInvalidCoordinatesGiveNull() {
        HomeScreen.placePhone("00:00:5e:00:53:01", "00101,1,1");
        assertNull(locate(ApiClient.locationApi(app)));
        // Latitude 95 and longitude 200 fall outside ±90 and ±180. With every lookup failing, the
        // null result shows that the cached pair is refused rather than returned.
        PrefsUtil.putString(app, "location_" + PARIS_BSSID, "95.0,200.0");
        HomeScreen.placePhone(PARIS_BSSID, null);
        assertNull(locate(stopped));
    }

    @Test
    public void noNetworkCompletesWithoutALookup() {
        HomeScreen.placePhone(PARIS_BSSID, TOKYO_CELL);
        HomeScreen.setOnline(false);
        // An Observable that completes without an item gives an empty list here, where single()
        // would throw NoSuchElementException.
        assertTrue(LocationProvider.requestLocation(app, stopped).toList().toBlocking().single().isEmpty());
        assertEquals(0, lookups);
    }
}
