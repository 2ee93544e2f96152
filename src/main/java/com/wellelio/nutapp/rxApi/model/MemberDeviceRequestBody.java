/*
 * Immutable payload describing a member's device: its code, name, remark, OS type and version,
 * battery level, and an integer location-enabled flag. It is built either by copying a
 * MemberDevice entity or from explicit values.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.db.entity.MemberDevice;

public class MemberDeviceRequestBody {
    public final String code;
    public final String name;
    public final String remark;
    public final String osType;
    public final String osVersion;
    public final int batteryLevel;
    public final int locationEnable;

    /**
     * Copies the values at construction time, so later edits to the entity are not reflected. The
     * entity's deviceCode becomes code, and a null entity throws NullPointerException.
     */
    public MemberDeviceRequestBody(MemberDevice memberDevice) {
        this.code = memberDevice.deviceCode;
        this.name = memberDevice.name;
        this.remark = memberDevice.remark;
        this.osType = memberDevice.osType;
        this.osVersion = memberDevice.osVersion;
        this.batteryLevel = memberDevice.batteryLevel;
        this.locationEnable = memberDevice.locationEnable;
    }

    public MemberDeviceRequestBody(String code, String name, String remark, String osType, String osVersion, int batteryLevel, int locationEnable) {
        this.code = code;
        this.name = name;
        this.remark = remark;
        this.osType = osType;
        this.osVersion = osVersion;
        this.batteryLevel = batteryLevel;
        this.locationEnable = locationEnable;
    }
}
