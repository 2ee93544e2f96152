/*
 * Map marker with a type, title, creation time and coordinates, passable between Android
 * components as a Parcelable. The public constructor copies time and coordinates from a Position.
 * The Parcel constructor rebuilds the same fields in the order writeToParcel wrote them.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomMarker implements Parcelable {
    public int type;

    public String title;

    public long createTime;

    public double latitude;

    public double longitude;

    public String id;

    /**
     * id is not set here and stays null until assigned.
     */
    public CustomMarker(int type, String title, Position position) {
        this.type = type;
        this.title = title;
        this.createTime = position.createTime;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
    }

    public CustomLatLng getLatLng() {
        return new CustomLatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read order in the Parcel constructor must match this write order exactly (type, id,
        // title, createTime, latitude, longitude), or fields are read shifted and garbled.
        dest.writeInt(this.type);
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeLong(this.createTime);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    protected CustomMarker(Parcel in) {
        this.type = in.readInt();
        this.id = in.readString();
        this.title = in.readString();
        this.createTime = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    /**
     * Android looks up this static CREATOR field to rebuild CustomMarker objects and arrays from a
     * Parcel.
     */
    public static final Creator<CustomMarker> CREATOR = new Creator<CustomMarker>() {
        @Override
        public CustomMarker createFromParcel(Parcel source) {
            return new CustomMarker(source);
        }

        @Override
        public CustomMarker[] newArray(int size) {
            return new CustomMarker[size];
        }
    };
}
