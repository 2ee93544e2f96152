/*
 * Describes a device bound to a member: its code, name, remark, OS, battery level and location
 * setting. getCurrentStatus fills the object from GeneralUtil readings of the running device.
 * needRebindDevice compares fresh readings with the stored values. Gson maps the fields to JSON,
 * and the object round-trips through a Parcel in one shared field order.
 */
package com.wellelio.nutapp.db.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.util.GeneralUtil;

public class MemberDevice implements Parcelable {
    public static final int LOCATION_PERMISSION_DISABLE = 0; //关闭位置权限
    public static final int LOCATION_PERMISSION_ENABLE = 1; //开启位置权限

    @SerializedName("bindTime")
    public long bindTime; //绑定此设备的时间
    @SerializedName("code")
    public String deviceCode; //设备ID
    @SerializedName("name")
    public String name; //设备名称
    @SerializedName("remark")
    public String remark; //用户定义备注的设备名称
    @SerializedName("osType")
    public String osType; //系统类型
    @SerializedName("osVersion")
    public String osVersion; //系统版本
    @SerializedName("batteryLevel")
    public int batteryLevel;
    @SerializedName("locationEnable")
    public int locationEnable; //0 关闭状态  1开启状态
    @SerializedName("userCode")
    public String userCode; //用户ID

    public MemberDevice() {
    }

    /**
     * Overwrites this object's fields with the running device's values and returns this, so it can
     * be chained. bindTime and userCode keep their earlier values, and locationEnable becomes 1 or
     * 0 to match the two constants.
     */
    public MemberDevice getCurrentStatus(Context context, String remark) {
        deviceCode = GeneralUtil.getDeviceId(context);
        name = GeneralUtil.getDeviceName(context);
        this.remark = remark;
        osType = GeneralUtil.getSystemTypeName();
        osVersion = GeneralUtil.getDeviceVersionName();
        batteryLevel = GeneralUtil.getPhoneBatteryLevel(context);
        locationEnable = GeneralUtil.isLocationEnabled(context) ? 1 : 0;
        return this;
    }

    /**
     * True when the current device id differs from deviceCode or the location setting differs from
     * the stored locationEnable. Example: stored value 1 and location now off, which gives 0,
     * makes the result true even when the id is unchanged.
     */
    public boolean needRebindDevice(Context context) {
        String currentDeviceId = GeneralUtil.getDeviceId(context);
        int currentLocationStatus = GeneralUtil.isLocationEnabled(context) ? 1 : 0;
        return !currentDeviceId.equals(deviceCode) || currentLocationStatus != locationEnable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match readFromParcel and the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.bindTime);
        dest.writeString(this.deviceCode);
        dest.writeString(this.name);
        dest.writeString(this.remark);
        dest.writeString(this.osType);
        dest.writeString(this.osVersion);
        dest.writeInt(this.batteryLevel);
        dest.writeInt(this.locationEnable);
        dest.writeString(this.userCode);
    }

    /**
     * Refills an existing object in place, reading in the same order as writeToParcel.
     */
    public void readFromParcel(Parcel source) {
        this.bindTime = source.readLong();
        this.deviceCode = source.readString();
        this.name = source.readString();
        this.remark = source.readString();
        this.osType = source.readString();
        this.osVersion = source.readString();
        this.batteryLevel = source.readInt();
        this.locationEnable = source.readInt();
        this.userCode = source.readString();
    }

    protected MemberDevice(Parcel in) {
        this.bindTime = in.readLong();
        this.deviceCode = in.readString();
        this.name = in.readString();
        this.remark = in.readString();
        this.osType = in.readString();
        this.osVersion = in.readString();
        this.batteryLevel = in.readInt();
        this.locationEnable = in.readInt();
        this.userCode = in.readString();
    }

    public static final Parcelable.Creator<MemberDevice> CREATOR = new Parcelable.Creator<MemberDevice>() {
        @Override
        public MemberDevice createFromParcel(Parcel source) {
            return new MemberDevice(source);
        }

        @Override
        public MemberDevice[] newArray(int size) {
            return new MemberDevice[size];
        }
    };
}
