/*
 * Wraps a single uuid string, read from JSON under "uuid", and is Parcelable so LocationRecord can
 * nest it in its own parcel.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LocationFinder implements Parcelable {
    @SerializedName("uuid")
    public String uuid;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
    }

    public LocationFinder() {
    }

    /**
     * Reads back the one string that writeToParcel wrote; a null uuid round-trips as null.
     */
    protected LocationFinder(Parcel in) {
        this.uuid = in.readString();
    }

    public static final Parcelable.Creator<LocationFinder> CREATOR = new Parcelable.Creator<LocationFinder>() {
        @Override
        public LocationFinder createFromParcel(Parcel source) {
            return new LocationFinder(source);
        }

        @Override
        public LocationFinder[] newArray(int size) {
            return new LocationFinder[size];
        }
    };
}
