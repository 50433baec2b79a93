/*
 * Checks that the recommended-widgets adapter draws one row per fetched widget, showing its title,
 * an optional label image, and either a download button or an installed mark. One skin package is
 * installed before the list is shown, so binding can tell installed widgets from the others. The
 * rows are then inspected in order. One row is rebound to other data, and a download click is
 * checked for the activity it starts.
 */
package com.brinedor.weather.widget.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.api.ApiClient;
import com.brinedor.weather.widget.HomeScreen;
import com.brinedor.weather.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recommended-widgets list, fed by the widget store's list from the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetAdapterTest {

    @Test
    public void rowsShowTitleLabelAndDownloadOrInstalledMark() {
        Application app = HomeScreen.newProcess();
        // Installing before showList matters because rows are bound when the list is shown, and
        // row 1 (Forest) relies on this state.
        HomeScreen.install("com.brinedor.weather.skin.forest");
        RecyclerView list = HomeScreen.showList(new WidgetAdapter(app, false),
                ApiClient.weatherService(app).getWidgets("skin", "1.0", "en", "10", "0").toBlocking().first());
        assertEquals(3, list.getChildCount());

        String[] titles = {"Ocean", "Forest", "Desert"};
        // A null entry means no label: the row's drawable must hold a null bitmap instead of a
        // resource id.
        Integer[] labels = {R.mipmap.widget_hot, R.mipmap.widget_new, null};
        int[] download = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.fragment_widget_title)).getText().toString());
            ImageView label = row.findViewById(R.id.fragment_item_label);
            if (labels[i] == null) {
                assertNull(((BitmapDrawable) label.getDrawable()).getBitmap());
            } else {
                assertEquals((int) labels[i], shadowOf(label.getDrawable()).getCreatedFromResId());
            }
            assertEquals(download[i], row.findViewById(R.id.fragment_item_down).getVisibility());
            // The installed mark is always the inverse of the download button, so index 1 expects
            // VISIBLE.
            assertEquals(download[i] == View.GONE ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.fragment_item_already_down).getVisibility());
        }

        // The installed row, bound again to a widget that is not installed.
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(1));
        // Rebinding the Forest holder with Desert's position must flip both views back, so binding
        // has to reset visibility each time.
        list.getAdapter().onBindViewHolder(row, 2);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.fragment_item_down).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.fragment_item_already_down).getVisibility());

        // Desert is not installed, so its download click should open the market details page for
        // its package.
        list.getChildAt(2).findViewById(R.id.fragment_item_down).performClick();
        assertEquals(Uri.parse("market://details?id=com.brinedor.weather.skin.desert"),
                shadowOf(app).getNextStartedActivity().getData());
    }
}
