/*
 * Stores a member device's position with the user and device codes, an optional address and a
 * local id, and converts the fix back to a Position. It is created from a Position plus the two
 * codes, and Gson maps its fields to JSON names. It round-trips through a Parcel whose layout,
 * unlike Member's, includes the local id.
 */
package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.entity.Position;

public class MemberLocation implements Parcelable {
    private int id; //本地数据库中的主键
    @SerializedName("userCode")
    public String userCode;
    @SerializedName("deviceCode")
    public String deviceCode;
    @SerializedName("createTime")
    public long createTime;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("horizontalAccuracy")
    public float horizontalAccuracy;
    @SerializedName("altitude")
    public double altitude;
    @SerializedName("verticalAccuracy")
    public float verticalAccuracy;
    /**
     * Has no SerializedName, so Gson matches it by its Java field name.
     */
    public String locationAddress; //设备位置对应的地址

    /**
     * Copies the fix from position; a null position throws NullPointerException. Unlike
     * LocationRecord, the position's source is not kept.
     */
    public MemberLocation(String userCode, String deviceCode, Position position) {
        this.userCode = userCode;
        this.deviceCode = deviceCode;
        this.createTime = position.createTime;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.horizontalAccuracy = position.horizontalAccuracy;
        this.altitude = position.altitude;
        this.verticalAccuracy = position.verticalAccuracy;
    }

    public MemberLocation() {
    }

    /**
     * Builds a new Position from the stored fix on each call; the codes and locationAddress are
     * not part of the result.
     */
    public Position getPositionObj() {
        return new Position(createTime, latitude, longitude, horizontalAccuracy, altitude, verticalAccuracy);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Includes every field, the id among them, for logging.
     */
    @Override
    public String toString() {
        return "MemberLocation{" +
                "id=" + id +
                ", userCode='" + userCode + '\'' +
                ", deviceCode='" + deviceCode + '\'' +
                ", createTime=" + createTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                ", locationAddress='" + locationAddress + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is id, userCode, deviceCode, createTime, latitude, longitude, horizontalAccuracy,
     * altitude, verticalAccuracy, locationAddress; readFromParcel and the Parcel constructor read
     * the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.userCode);
        dest.writeString(this.deviceCode);
        dest.writeLong(this.createTime);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeFloat(this.horizontalAccuracy);
        dest.writeDouble(this.altitude);
        dest.writeFloat(this.verticalAccuracy);
        dest.writeString(this.locationAddress);
    }

    /**
     * Refills this instance in place and mirrors writeToParcel; any change to the order must be
     * made in all three places.
     */
    public void readFromParcel(Parcel source) {
        this.id = source.readInt();
        this.userCode = source.readString();
        this.deviceCode = source.readString();
        this.createTime = source.readLong();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.horizontalAccuracy = source.readFloat();
        this.altitude = source.readDouble();
        this.verticalAccuracy = source.readFloat();
        this.locationAddress = source.readString();
    }

    /**
     * CREATOR uses this to build a fresh instance from a parcel.
     */
    protected MemberLocation(Parcel in) {
        this.id = in.readInt();
        this.userCode = in.readString();
        this.deviceCode = in.readString();
        this.createTime = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.horizontalAccuracy = in.readFloat();
        this.altitude = in.readDouble();
        this.verticalAccuracy = in.readFloat();
        this.locationAddress = in.readString();
    }

    public static final Parcelable.Creator<MemberLocation> CREATOR = new Parcelable.Creator<MemberLocation>() {
        @Override
        public MemberLocation createFromParcel(Parcel source) {
            return new MemberLocation(source);
        }

        @Override
        public MemberLocation[] newArray(int size) {
            return new MemberLocation[size];
        }
    };
}
