/*
 * Holds one store widget, built by Gson from JSON, where @SerializedName maps the keys that differ
 * from the field names. It moves between Android components as a Parcelable, so writeToParcel and
 * the Parcel constructor must handle the same fields in the same order. widgetState is set locally
 * rather than read from the server and records whether the widget is to be installed, updated, is
 * local or can be opened. That state also takes part in equality, which lists of beans rely on
 * when searching.
 */
package com.brinedor.weather.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Used to store widgets info
 */
public class WidgetsBean implements Parcelable {
    /**
     * Values for widgetState; a new or unparcelled bean starts at 0, which is INSTALL_STATE.
     */
    public static final transient int INSTALL_STATE = 0;
    public static final transient int UPDATE_STATE = 1;
    public static final transient int IS_LOCAL = 2;
    public static final transient int OPEN_STATE = 3;

    /**
     * The JSON key package cannot be used directly because package is a reserved word in Java.
     */
    @SerializedName("package")
    private String packageX;

    private long id;

    private int version;
    private String title;
    private String description;
    private String image;
    private String price;
    @SerializedName("icon_url")
    private String tagIcon;

    @SerializedName("download_url")
    private String downloadUrl;

    /**
     * The server sends these flags as integers; isHot(), isNew() and isMember() treat exactly 1 as
     * true, so 0, 2 or -1 all read as false.
     */
    @SerializedName("is_hot")
    private int isHot;

    @SerializedName("is_new")
    private int isNew;

    @SerializedName("member")
    private int member;

    private String dialogString;


    /**
     * transient makes Gson skip this field, and writeToParcel leaves it out, so the state never
     * comes from the server and resets to 0 after a parcel round trip.
     */
    private transient int widgetState;

    public static final Parcelable.Creator<WidgetsBean> CREATOR = new Parcelable.Creator<WidgetsBean>() {
        @Override
        public WidgetsBean createFromParcel(Parcel source) {
            return new WidgetsBean(source);
        }

        @Override
        public WidgetsBean[] newArray(int size) {
            return new WidgetsBean[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, with tagIcon last; a Parcel carries no
     * field names, so reordering either side shifts every later value into the wrong field.
     */
    protected WidgetsBean(Parcel in) {
        this.packageX = in.readString();
        this.id = in.readLong();
        this.version = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.price = in.readString();
        this.downloadUrl = in.readString();
        this.isHot = in.readInt();
        this.isNew = in.readInt();
        this.member = in.readInt();
        this.dialogString = in.readString();
        this.tagIcon = in.readString();
    }

    public String getPackageX() {
        return packageX;
    }

    public void setPackageX(String packageX) {
        this.packageX = packageX;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public String getTagIcon() {
        return tagIcon;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isHot() {
        return isHot == 1;
    }

    public boolean isNew() {
        return isNew == 1;
    }

    public String getDialogString() {
        return dialogString;
    }

    public void setDialogString(String dialogString) {
        this.dialogString = dialogString;
    }

    public int getMember() {
        return member;
    }

    public void setMember(int member) {
        this.member = member;
    }

    public boolean isMember() {
        return member == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageX);
        dest.writeLong(this.id);
        dest.writeInt(this.version);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.price);
        dest.writeString(this.downloadUrl);
        dest.writeInt(this.isHot);
        dest.writeInt(this.isNew);
        dest.writeInt(this.member);
        dest.writeString(this.dialogString);
        dest.writeString(this.tagIcon);
    }

    public int getWidgetState() {
        return widgetState;
    }

    public void setWidgetState(int widgetState) {
        this.widgetState = widgetState;
    }

    /**
     * Combines only version and package: version 3 with a null package gives 93, and a package
     * adds its string hash. equals compares these two plus widgetState, so equal beans always
     * share a hash.
     */
    @Override
    public int hashCode() {
        int hashCode = version * 31;
        if (packageX != null) {
            hashCode = hashCode + packageX.hashCode();
        }
        return hashCode;
    }

    /**
     * True only for another WidgetsBean with the same non-null package, version and widgetState;
     * id, title and the other fields are ignored, and a bean whose package is null matches
     * nothing, itself included.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof WidgetsBean) {
            WidgetsBean bean = (WidgetsBean) o;
            if (bean.packageX != null
                    && bean.packageX.equals(this.packageX)
                    && bean.version == this.version
                    && bean.widgetState == this.widgetState) {
                return true;
            }
        }
        return false;
    }

    public long getId() {
        return id;
    }
}
