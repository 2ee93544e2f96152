/*
 * Names one Wi-Fi network for a quiet scene. Gson reads it from JSON, and it is passed between
 * Android components as a Parcelable.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * @Description: Quiet WIFI related information
 */
public class SilentWiFiRegion implements Parcelable {
    @SerializedName("name")
    public String name;
    @SerializedName("ssid")
    public String ssid;


    public boolean isValid(){
        // Both name and ssid must be non-empty, and TextUtils.isEmpty treats null as empty, so a
        // missing value fails too.
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(ssid);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in this same order, name then ssid, so reordering either
        // side swaps the two values.
        dest.writeString(this.name);
        dest.writeString(this.ssid);
    }

    public SilentWiFiRegion() {
    }

    protected SilentWiFiRegion(Parcel in) {
        this.name = in.readString();
        this.ssid = in.readString();
    }

    public static final Creator<SilentWiFiRegion> CREATOR = new Creator<SilentWiFiRegion>() {
        @Override
        public SilentWiFiRegion createFromParcel(Parcel source) {
            return new SilentWiFiRegion(source);
        }

        @Override
        public SilentWiFiRegion[] newArray(int size) {
            return new SilentWiFiRegion[size];
        }
    };
}
