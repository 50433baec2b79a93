/*
 * Wraps a list of WidgetsBean items together with mark and location strings, and as CachedData
 * reports that its contents stay valid for thirty minutes. A copy can be built around one chosen
 * widget, whose list position is remembered so getSelectedWidget can return that widget later.
 * Only the list, mark and location are written to a parcel.
 */
package com.brinedor.weather.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.api.cache.CachedData;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Used to store widgets list info.
 */
public class WidgetsList extends CachedData implements Parcelable {
    private String mark;
    private String location;

    private List<WidgetsBean> data;
    /**
     * Set only through installed(), which returns this so it can be chained after wrap(); it is
     * not parcelled, so it reads back as false.
     */
    private boolean isInstalled = false;

    public WidgetsList installed() {
        this.isInstalled = true;
        return this;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public static WidgetsList wrap(List<WidgetsBean> data) {
        WidgetsList widgetsList = new WidgetsList();
        widgetsList.data = data;
        return widgetsList;
    }

    private transient int selectedWidget;

    public WidgetsList() {

    }
    /**
     * Copies the list reference, mark and location only when the source holds at least one widget;
     * otherwise every field keeps its default and getSelectedWidget returns null. The index comes
     * from indexOf and therefore from WidgetsBean.equals, so a widget that is absent from the
     * list, or null, gives -1.
     */
    public WidgetsList(WidgetsList widgetsList, WidgetsBean selectedWidget) {
        if (widgetsList != null && widgetsList.isValid()) {
            this.data = widgetsList.unWrap();
            this.mark = widgetsList.getMark();
            this.location = widgetsList.getLocation();
            this.selectedWidget = data.indexOf(selectedWidget);
        }
    }

    /**
     * With three widgets, index 2 returns the third one, while -1 from a failed lookup, or 3,
     * returns null.
     */
    public WidgetsBean getSelectedWidget() {
        if (data != null && data.size() > selectedWidget && selectedWidget >= 0) {
            return data.get(selectedWidget);
        } else {
            return null;
        }
    }
    public List<WidgetsBean> unWrap() {
        return data;
    }

    public void setData(List<WidgetsBean> data) {
        this.data = data;
    }

    public static final Parcelable.Creator<WidgetsList> CREATOR = new Parcelable.Creator<WidgetsList>() {
        @Override
        public WidgetsList createFromParcel(Parcel source) {
            return new WidgetsList(source);
        }

        @Override
        public WidgetsList[] newArray(int size) {
            return new WidgetsList[size];
        }
    };

    /**
     * createTypedArrayList rebuilds each item through WidgetsBean.CREATOR to match writeTypedList;
     * the list comes first, then mark, then location.
     */
    protected WidgetsList(Parcel in) {
        this.data = in.createTypedArrayList(WidgetsBean.CREATOR);
        this.mark = in.readString();
        this.location = in.readString();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public boolean isValid() {
        return data != null && !data.isEmpty();
    }

    /**
     * Thirty minutes, i.e. 1,800,000 ms.
     */
    @Override
    public long provideDataValidTime() {
        return TimeUnit.MINUTES.toMillis(30L);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(data);
        dest.writeString(this.mark);
        dest.writeString(this.location);
    }
}
