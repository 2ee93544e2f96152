/*
 * Holds one found-device report: a device id, creation and update times, and a coordinate with its
 * accuracies. Gson maps the fields to JSON names, and Parcelable support lets the object pass
 * between Android components. It can be built from a LocationRecord, which copies that record's
 * fix and uses its createTime for both times. The local id is not copied, and parcel reads and
 * writes follow one shared field order.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FoundDevice implements Parcelable {
    private int id; //本地数据库中的主键
    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("update_time")
    public long updateTime;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("horizontal_accuracy")
    public float horizontalAccuracy;
    @SerializedName("altitude")
    public double altitude;
    @SerializedName("vertical_accuracy")
    public float verticalAccuracy;

    public FoundDevice() {
    }

    /**
     * Both createTime and updateTime start at the record's createTime, and id stays 0 until setId
     * is called. A null record throws NullPointerException.
     */
    public FoundDevice(LocationRecord locationRecord) {
        this.createTime = locationRecord.createTime;
        this.updateTime = locationRecord.createTime;
        this.deviceId = locationRecord.deviceId;

        this.latitude = locationRecord.latitude;
        this.longitude = locationRecord.longitude;
        this.horizontalAccuracy = locationRecord.horizontalAccuracy;
        this.altitude = locationRecord.altitude;
        this.verticalAccuracy = locationRecord.verticalAccuracy;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Debug string of every field, including the local id.
     */
    @Override
    public String toString() {
        return "FoundDevice{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is id, deviceId, createTime, updateTime, latitude, longitude, horizontalAccuracy,
     * altitude, verticalAccuracy; the Parcel constructor reads the same sequence, so both must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.deviceId);
        dest.writeLong(this.createTime);
        dest.writeLong(this.updateTime);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeFloat(this.horizontalAccuracy);
        dest.writeDouble(this.altitude);
        dest.writeFloat(this.verticalAccuracy);
    }

    /**
     * Mirrors writeToParcel, and each read must use the same width as its write (float or double),
     * or every later field is misread.
     */
    protected FoundDevice(Parcel in) {
        this.id = in.readInt();
        this.deviceId = in.readString();
        this.createTime = in.readLong();
        this.updateTime = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.horizontalAccuracy = in.readFloat();
        this.altitude = in.readDouble();
        this.verticalAccuracy = in.readFloat();
    }

    /**
     * Android uses this to rebuild FoundDevice instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<FoundDevice> CREATOR = new Parcelable.Creator<FoundDevice>() {
        @Override
        public FoundDevice createFromParcel(Parcel source) {
            return new FoundDevice(source);
        }

        @Override
        public FoundDevice[] newArray(int size) {
            return new FoundDevice[size];
        }
    };
}
