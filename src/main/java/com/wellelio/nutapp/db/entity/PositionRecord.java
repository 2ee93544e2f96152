/*
 * Holds one timestamped location fix with uuid, status and height. Gson maps it to JSON through
 * the annotated keys, and it travels between Android components as a Parcelable.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * @Description: Location record
 */
public class PositionRecord implements Parcelable {

    @SerializedName("uuid")
    public String uuid;
    @SerializedName("articleStatus")
    public String articleStatus;
    @SerializedName("createTime")
    public long createTime;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("height")
    public int height;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data carries no field names, so the Parcel constructor must read these six values
        // in exactly this order and with the same types.
        dest.writeString(this.uuid);
        dest.writeString(this.articleStatus);
        dest.writeLong(this.createTime);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.height);
    }

    public boolean isValid() {
        // A zero latitude or a zero longitude counts as no fix, so a point lying exactly on the
        // equator or the prime meridian also reports invalid.
        return latitude != 0 && longitude != 0;
    }

    public PositionRecord() {
    }

    protected PositionRecord(Parcel in) {
        this.uuid = in.readString();
        this.articleStatus = in.readString();
        this.createTime = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.height = in.readInt();
    }

    /**
     * Android calls this CREATOR to rebuild single instances and arrays when unparceling, and it
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<PositionRecord> CREATOR = new Creator<PositionRecord>() {
        @Override
        public PositionRecord createFromParcel(Parcel source) {
            return new PositionRecord(source);
        }

        @Override
        public PositionRecord[] newArray(int size) {
            return new PositionRecord[size];
        }
    };
}
