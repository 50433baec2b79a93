/*
 * A Gson-filled record of one recommended widget, read through getters only. The JSON keys package
 * and download_url are mapped onto packageX and downloadUrl.
 */
package com.brinedor.weather.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A widget the store recommends.
 */
public class NewWidgetBean {
    @SerializedName("package")
    private String packageX;

    private String title;
    private String image;

    @SerializedName("download_url")
    private String downloadUrl;

    public String getPackageX() {
        return packageX;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
