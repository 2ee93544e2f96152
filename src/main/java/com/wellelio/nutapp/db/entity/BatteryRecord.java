/*
 * Carries a device's battery level and its creation time, with Gson names for JSON and Parcelable
 * support for passing it between Android components. The parcel layout is id, createTime,
 * deviceId, batteryLevel, and writeToParcel and the Parcel constructor must keep that same order.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BatteryRecord implements Parcelable {

    private int id;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("battery_level")
    public int batteryLevel;

    public BatteryRecord() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeLong(this.createTime);
        dest.writeString(this.deviceId);
        dest.writeInt(this.batteryLevel);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any mismatch would shift
     * every later value.
     */
    protected BatteryRecord(Parcel in) {
        this.id = in.readInt();
        this.createTime = in.readLong();
        this.deviceId = in.readString();
        this.batteryLevel = in.readInt();
    }

    public static final Parcelable.Creator<BatteryRecord> CREATOR = new Parcelable.Creator<BatteryRecord>() {
        @Override
        public BatteryRecord createFromParcel(Parcel source) {
            return new BatteryRecord(source);
        }

        @Override
        public BatteryRecord[] newArray(int size) {
            return new BatteryRecord[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
