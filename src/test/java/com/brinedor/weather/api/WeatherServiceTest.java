/*
 * Exercises WeatherService through ApiClient under Robolectric. It checks parsed weather, forecast
 * sizes and dates, HTTP errors, the icon id mapping, parcel round trips, widget store paging,
 * install reports and recommendations. Before each test, setUp gets an Application from
 * HomeScreen.newProcess and builds the service and API key from it. httpStatus turns a failed
 * blocking call into its HTTP status code.
 */
package com.brinedor.weather.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.brinedor.weather.api.model.NewWidgetBean;
import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.api.model.WidgetsList;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.HomeScreen;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import retrofit2.HttpException;
import rx.Observable;

/**
 * WeatherService's calls through the app's client, against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private WeatherService api;
    private String appId;

    @Before
    public void setUp() {
        Application app = HomeScreen.newProcess();
        api = ApiClient.weatherService(app);
        appId = ApiClient.appId(app);
    }

    /**
     * Blocks for the first emission. An HttpException yields its status code, and a call that
     * answers fails the test; the trailing return 0 is never reached, since fail throws.
     */
    private static int httpStatus(Observable<?> call) {
        try {
            call.toBlocking().first();
        } catch (HttpException e) {
            return e.code();
        }
        fail("the call answered");
        return 0;
    }

    @Test
    public void currentWeatherByCoordinatesAndByCity() {
        WeatherModel paris = api.getWeather(48.85f, 2.35f, "metric", appId, "en").toBlocking().first();
        assertEquals("Paris", paris.getCity());
        assertEquals("few clouds", paris.getWeatherDesc());
        // Worked example: 17.25 C is 17.25 * 9 / 5 + 32 = 63.05 F.
        assertEquals(17.25f, paris.getCurrentTemp(), 0.01f);
        assertEquals(63.05f, paris.getCurrentTempFah(), 0.01f);
        // Only condition 801 with a day icon maps to 2, matching the few clouds description above.
        assertEquals(2, paris.getWeatherIconID());
        WeatherModel tokyo = api.getWeatherByCity("tokyo,JP", "metric", appId, "en").toBlocking().first();
        assertEquals("Tokyo", tokyo.getCity());
        // 28.4 F means the city answered -2 C, since -2 * 9 / 5 + 32 = 28.4.
        assertEquals(28.4f, tokyo.getCurrentTempFah(), 0.01f);
        // 1 can only come from iconId's final return with a night icon, so the condition matched
        // none of the ranges, as 800 with 01n does.
        assertEquals(1, tokyo.getWeatherIconID());
    }

    @Test
    public void forecastsGiveCntEntriesFromToday() {
        // Whole days since the epoch in UTC. The forecast's dt / 86400 gives the same unit, so day
        // 0 must be today and day 3 must be today + 3.
        long today = System.currentTimeMillis() / 1000 / 86400;
        List<WeatherModel> hours = api.getHourlyForecast(51.5f, -0.1f, "metric", appId, 3, "en").toBlocking().first().getHours();
        assertEquals(3, hours.size());
        // Hourly entries are three hours apart, so consecutive dt values differ by 10800 seconds.
        assertEquals(3 * 3600, hours.get(1).getDt() - hours.get(0).getDt());
        assertEquals("mist", hours.get(2).getWeatherDesc());
        assertEquals(2, api.getHourlyForecastByCity("Paris", "metric", appId, 2, "en").toBlocking().first().getHours().size());
        List<WeatherDailyModel.WeatherDailyInfo> days = api.getDailyForecast(35.7f, 139.7f, 4, "metric", appId, "en")
                .toBlocking().first().getWeathers();
        assertEquals(4, days.size());
        assertEquals(today, days.get(0).getDt() / 86400);
        assertEquals(today + 3, days.get(3).getDt() / 86400);
        // 15 is reached only for condition ids 600 to 610, plain snow, once the sleet and shower
        // snow ranges are ruled out.
        assertEquals(15, days.get(1).getWeatherIconID());
        assertEquals(2, api.getDailyForecastByCity("London", 2, "metric", appId, "en").toBlocking().first().getWeathers().size());
    }

    @Test
    public void unknownCityAndMissingKeyEndInTheCallsError() {
        // Both failures arrive through the Observable, with an unknown city expected to end in 404
        // and a null appId in 401.
        assertEquals(404, httpStatus(api.getWeatherByCity("Atlantis", "metric", appId, "en")));
        assertEquals(401, httpStatus(api.getWeather(48.85f, 2.35f, "metric", null, "en")));
    }

    @Test
    public void iconIdsReachEachIconOfTheWidget() {
        // Each row is condition id, icon code and expected icon id, and together the rows reach
        // every branch of Weather.iconId. Branch order matters here: 503 lands in 502 to 509 as
        // heavy rain (14), 521 is taken by shower rain (13) and 500 falls through to plain rain
        // (12).
        Object[][] cases = {{800, "01d", 0}, {800, "01n", 1}, {801, "02d", 2}, {801, "02n", 3}, {802, "03d", 4},
                {802, "03n", 5}, {803, "04d", 6}, {804, "04n", 7}, {741, "50d", 8}, {701, "50n", 9}, {721, "50d", 10},
                {301, "09d", 11}, {500, "10d", 12}, {521, "09d", 13}, {503, "10d", 14}, {601, "13d", 15},
                {211, "11d", 16}, {611, "13d", 17}, {621, "13d", 18}, {511, "13d", 19}};
        for (Object[] c : cases) {
            // The JSON carries only the weather id and icon, leaving city and main null;
            // getWeatherIconID needs nothing else.
            String json = "{\"weather\":[{\"id\":" + c[0] + ",\"icon\":\"" + c[1] + "\"}]}";
            assertEquals(c[0] + " " + c[1], c[2], new Gson().fromJson(json, WeatherModel.class).getWeatherIconID());
        }
        // An empty object leaves the weather list null, which iconId maps to 0.
        assertEquals(0, new Gson().fromJson("{}", WeatherModel.class).getWeatherIconID());
    }

    @Test
    public void weatherSetModelComesBackWholeFromAParcel() {
        WeatherSetModel model = new WeatherSetModel(api.getWeatherByCity("London", "metric", appId, "en").toBlocking().first(),
                api.getDailyForecastByCity("London", 4, "metric", appId, "en").toBlocking().first());
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name and then the fields. setDataPosition(0) rewinds so
        // readParcelable can use that name with the class loader to find CREATOR.
        parcel.writeParcelable(model, 0);
        parcel.setDataPosition(0);
        WeatherSetModel copy = parcel.readParcelable(WeatherSetModel.class.getClassLoader());
        assertEquals("London", copy.getWeatherModel().getCity());
        assertEquals("light rain", copy.getWeatherModel().getWeatherDesc());
        assertEquals(11.5f, copy.getWeatherModel().getCurrentTemp(), 0.01f);
        // 12 still comes out after the round trip, showing the first condition's id and icon were
        // written and read back intact.
        assertEquals(12, copy.getWeatherModel().getWeatherIconID());
        assertEquals(4, copy.getDailyModel().getWeathers().size());
        WeatherDailyModel.WeatherDailyInfo day = copy.getDailyModel().getWeathers().get(2);
        // dt must match the original exactly, since writeLong and readLong carry it unchanged.
        assertEquals(model.getDailyModel().getWeathers().get(2).getDt(), day.getDt());
        // 8 is fog, reachable only from condition 741, on the third day.
        assertEquals(8, day.getWeatherIconID());
    }

    @Test
    public void widgetStorePagesTheCategory() {
        // With the fourth argument 2 and the fifth 0, 2 and 4, the skin category answers two, one
        // and then no widgets, so it holds three.
        List<WidgetsBean> first = api.getWidgets("skin", "1.0", "en", "2", "0").toBlocking().first();
        List<WidgetsBean> second = api.getWidgets("skin", "1.0", "en", "2", "2").toBlocking().first();
        assertEquals(2, first.size());
        assertEquals("com.brinedor.weather.skin.desert", second.get(0).getPackageX());
        assertEquals(1, second.size());
        Parcel parcel = Parcel.obtain();
        // Round-trips the bean through writeToParcel and its CREATOR directly; unlike
        // writeParcelable, no class name is written first.
        second.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The third skin widget keeps id 3 after the round trip.
        assertEquals(3, WidgetsBean.CREATOR.createFromParcel(parcel).getId());
        assertTrue(api.getWidgets("skin", "1.0", "en", "2", "4").toBlocking().first().isEmpty());
        assertEquals("Round clock", api.getWidgets("clock", "1.0", "en", "5", "0").toBlocking().first().get(0).getTitle());
    }

    @Test
    public void installReportIsTakenForEachEchelonOnly() {
        // Each of the three echelon constants is echoed back as the list's mark, while any other
        // value is refused with 400.
        for (String echelon : new String[]{WeatherService.firstEchelon, WeatherService.secondEchelon, WeatherService.thirdEchelon}) {
            WidgetsList list = api.reportWidgetInstall(echelon, "install-42", 1).toBlocking().first();
            assertEquals(echelon, list.getMark());
            assertTrue(list.isValid());
        }
        assertEquals(400, httpStatus(api.reportWidgetInstall("fourthEchelon", "install-42", 1)));
    }

    @Test
    public void recommendationsLeaveOutThePackageAskedAbout() {
        // Four recommendations come back, and none of them is the package passed in.
        List<NewWidgetBean> widgets = api.getRecommendWidgets("com.brinedor.weather.skin.forest").toBlocking().first();
        assertEquals(4, widgets.size());
        for (NewWidgetBean widget : widgets) {
            assertNotEquals("com.brinedor.weather.skin.forest", widget.getPackageX());
        }
    }
}
