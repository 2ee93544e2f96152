/*
 * Records one device location event, tagged as disconnect, connect or found, together with the
 * fix, its source and an optional address and finder. It is built from a Position plus a device id
 * and a type, and Gson maps it to JSON names. It round-trips through a Parcel with the finder
 * nested as its own Parcelable. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.entity.Position;

public class LocationRecord implements Parcelable {
    /**
     * The three constants are the values stored in type.
     */
    public static final int TYPE_DISCONNECT = 0; //断开连接
    public static final int TYPE_CONNECT = 1; //连接
    public static final int TYPE_FOUND = 2; //发现
    private int id; //本地数据库中的主键
    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("type")
    public int type;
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
    @SerializedName("location_source")
    public int locationSource;
    /**
     * Has no SerializedName, so Gson matches it by its Java field name.
     */
    public String locationAddress; //设备位置对应的地址

    /**
     * May be null; writeParcelable and readParcelable carry a null finder through the parcel as
     * null.
     */
    @SerializedName("user")
    public LocationFinder finder;

    /**
     * Copies the fix and its source from position. A null position throws NullPointerException,
     * and id, locationAddress and finder stay unset.
     */
    public LocationRecord(int type, String deviceId, Position position) {
        this.type = type;
        this.deviceId = deviceId;
        this.createTime = position.createTime;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.horizontalAccuracy = position.horizontalAccuracy;
        this.altitude = position.altitude;
        this.verticalAccuracy = position.verticalAccuracy;
        this.locationSource = position.source;
    }

    public LocationRecord() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "LocationRecord{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", createTime=" + createTime +
                ", type=" + type +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                ", locationSource=" + locationSource +
                ", locationAddress=" + locationAddress +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is id, deviceId, createTime, type, the five fix values, locationSource,
     * locationAddress, then finder; the Parcel constructor must read the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.deviceId);
        dest.writeLong(this.createTime);
        dest.writeInt(this.type);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeFloat(this.horizontalAccuracy);
        dest.writeDouble(this.altitude);
        dest.writeFloat(this.verticalAccuracy);
        dest.writeInt(this.locationSource);
        dest.writeString(this.locationAddress);
        // writeParcelable records the finder's class before its data so readParcelable can rebuild
        // it.
        dest.writeParcelable(this.finder, flags);
    }

    protected LocationRecord(Parcel in) {
        this.id = in.readInt();
        this.deviceId = in.readString();
        this.createTime = in.readLong();
        this.type = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.horizontalAccuracy = in.readFloat();
        this.altitude = in.readDouble();
        this.verticalAccuracy = in.readFloat();
        this.locationSource = in.readInt();
        this.locationAddress = in.readString();
        // LocationFinder's class loader is passed so the nested type can be resolved when the
        // parcel is read.
        this.finder = in.readParcelable(LocationFinder.class.getClassLoader());
    }

    public static final Parcelable.Creator<LocationRecord> CREATOR = new Parcelable.Creator<LocationRecord>() {
        @Override
        public LocationRecord createFromParcel(Parcel source) {
            return new LocationRecord(source);
        }

        @Override
        public LocationRecord[] newArray(int size) {
            return new LocationRecord[size];
        }
    };
}
