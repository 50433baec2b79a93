/*
 * Two demonstration runs that print what a user would see instead of asserting it.
 * homeScreenWithTheWidget places the phone on one access point, adds the widget through
 * HomeScreen, renders it at 720 x 300 into target/widget.png, and prints the cached weather, the
 * icon resource names and the next three weekdays. recommendedWidgetsList installs one package,
 * then fills the recommended list from the getWidgets response. It prints each laid-out row's
 * title, label and whether its download button shows, and finally taps the second row's button.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.api.ApiClient;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.util.DateFormatUtil;
import com.brinedor.weather.widget.views.WidgetAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the app booted from its manifest under Robolectric, which plays the home
 * screen and the system, against the stand-in in stubs/. Not part of the test run:
 * mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /**
     * Works back from an ImageView to the resource entry name of its drawable, using the id
     * Robolectric recorded when the drawable was created. A drawable not made from a resource has
     * no id to resolve, so callers must check for that case first, as recommendedWidgetsList does
     * for labels.
     */
    private static String icon(View widget, int id) {
        ImageView view = widget.findViewById(id);
        int res = shadowOf(view.getDrawable()).getCreatedFromResId();
        return view.getResources().getResourceEntryName(res);
    }

    @Test
    public void homeScreenWithTheWidget() throws Exception {
        Application app = HomeScreen.newProcess();
        HomeScreen.placePhone("f0:9f:c2:7a:00:31", null);  // a WiFi access point in Tokyo
        HomeScreen.addWidget();

        View widget = HomeScreen.widget();
        // The widget's host view is attached to no window, so it must be measured and laid out by
        // hand before draw. Otherwise it has zero size and draws nothing.
        widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 720, 300);
        Bitmap picture = Bitmap.createBitmap(720, 300, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        // A relative path, resolved against the working directory of the test run.
        File file = new File("target/widget.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        WeatherSetModel shown = WeatherDataManager.getInstance(app).getCachedModel();
        WeatherModel now = shown.getWeatherModel();
        System.out.println("Widget on the home screen, drawn from the weather fetched for where the phone is:");
        // The (int) casts truncate toward zero: 16.8 prints as 16 and -2.7 prints as -2.
        System.out.printf("  %s, %s, %d°C (%d°F), icon %s, top right %s%n", now.getCity(), now.getWeatherDesc(),
                (int) now.getCurrentTemp(), (int) now.getCurrentTempFah(), icon(widget, R.id.icon_weather),
                icon(widget, R.id.iv_setting));
        // Slot i shows day i + 1 of the daily list, skipping index 0 (today). The daily list
        // therefore needs at least four entries.
        int[] slots = {R.id.ll_item1, R.id.ll_item2, R.id.ll_item3};
        for (int i = 0; i < 3; i++) {
            System.out.printf("  %s: %s%n", DateFormatUtil.formatWeekday(shown.getDailyModel().getWeathers().get(i + 1).getDt()),
                    icon(widget.findViewById(slots[i]), R.id.item_weather));
        }
        System.out.println("  picture: " + file.getAbsolutePath());
    }

    @Test
    public void recommendedWidgetsList() {
        Application app = HomeScreen.newProcess();
        // This package's row should print as installed, while the others show a download button.
        HomeScreen.install("com.brinedor.weather.skin.desert");  // one of them is on the device
        RecyclerView list = HomeScreen.showList(new WidgetAdapter(app, false),
                ApiClient.weatherService(app).getWidgets("skin", "1.0", "en", "10", "0").toBlocking().first());
        System.out.println("Recommended widgets:");
        // getChildCount counts only the rows laid out within the 1280 pixel height, not every item
        // in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView label = row.findViewById(R.id.fragment_item_label);
            // A label whose bitmap is null prints as none before icon is called, because such a
            // drawable has no resource id to name.
            boolean noLabel = ((BitmapDrawable) label.getDrawable()).getBitmap() == null;
            System.out.printf("  %s, label %s, %s%n", ((TextView) row.findViewById(R.id.fragment_widget_title)).getText(),
                    noLabel ? "none" : icon(row, R.id.fragment_item_label),
                    row.findViewById(R.id.fragment_item_down).getVisibility() == View.VISIBLE ? "download button" : "installed");
        }
        // Taps the second laid-out row, so at least two rows must be visible. The data URI of the
        // activity it starts is printed.
        list.getChildAt(1).findViewById(R.id.fragment_item_down).performClick();
        System.out.println("  download tapped: opens " + shadowOf(app).getNextStartedActivity().getData());
    }
}
