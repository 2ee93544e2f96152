/*
 * Builds sync-message payloads that always carry a location block and, only for the APP_LOCATION
 * bus type, a device-status block. createMemberReqBody reads this phone's own device id, battery
 * level and location switch through GeneralUtil. createFoundReqBody and createConnectReqBody use
 * the ARTICLE bus type with a device code supplied by the caller. Every numeric value is converted
 * to a string before it is stored.
 */
package com.wellelio.nutapp.rxApi.model;

import android.content.Context;

import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.util.GeneralUtil;

public class UploadSyncMsgReqBody {
    /**
     * Inner non-static class, so each instance is tied to an enclosing UploadSyncMsgReqBody.
     */
    public class DeviceProp {
        public String deviceCode;
        public String batteryLevel;
        public String locationEnable;
    }

    public class LocationReq {
        public String deviceCode;
        public String locationType;
        public String latitude;
        public String longitude;
        public String horizontalAccuracy;
        public String altitude;
        public String verticalAccuracy;
    }

    public final String busType;
    public final String userCode;
    public final DeviceProp deviceProp;
    public final LocationReq locationReq;

    public static UploadSyncMsgReqBody createMemberReqBody(Context context, String userCode, Position position) {
        final String deviceCode = GeneralUtil.getDeviceId(context);
        final int batteryLevel = GeneralUtil.getPhoneBatteryLevel(context);
        // Encodes the location switch as 1 or 0 before it is converted to a string.
        final int locationEnable = GeneralUtil.isLocationEnabled(context) ? 1: 0;
        return new UploadSyncMsgReqBody(
                "APP_LOCATION",
                userCode, deviceCode, String.valueOf(batteryLevel), String.valueOf(locationEnable),
                "APP_LOCATION_UPLOAD", position
        );
    }

    public static UploadSyncMsgReqBody createFoundReqBody(String userCode, String deviceCode, Position position) {
        // The empty battery and location strings are discarded, because the ARTICLE type leaves
        // deviceProp null.
        return new UploadSyncMsgReqBody(
                "ARTICLE",
                userCode, deviceCode, "", "",
                "FOUND_ARTICLE", position
        );
    }

    public static UploadSyncMsgReqBody createConnectReqBody(String userCode, String deviceCode, Position position) {
        return new UploadSyncMsgReqBody(
                "ARTICLE",
                userCode, deviceCode, "", "",
                "CONNECT_ARTICLE", position
        );
    }

    public UploadSyncMsgReqBody(String busType, String userCode, String deviceCode, String batteryLevel, String locationEnable, String locationType, Position position) {
        this.busType = busType;
        this.userCode = userCode;

        // busType must be non-null or equals throws. ARTICLE and any unknown type both leave
        // deviceProp null.
        if (busType.equals("ARTICLE")) {
            this.deviceProp = null;
        } else if (busType.equals("APP_LOCATION")) {
            this.deviceProp = new DeviceProp();
            deviceProp.deviceCode = deviceCode;
            deviceProp.batteryLevel = batteryLevel;
            deviceProp.locationEnable = locationEnable;
        } else {
            this.deviceProp = null;
        }

        // Built for every bus type, and a null position throws NullPointerException here.
        // String.valueOf produces Java's decimal text; for example, a latitude of 31.5 gives
        // "31.5" and a float accuracy of 5 gives "5.0".
        this.locationReq = new LocationReq();
        this.locationReq.deviceCode = deviceCode;
        locationReq.locationType = locationType;
        locationReq.latitude = String.valueOf(position.latitude);
        locationReq.longitude = String.valueOf(position.longitude);
        locationReq.horizontalAccuracy = String.valueOf(position.horizontalAccuracy);
        locationReq.altitude = String.valueOf(position.altitude);
        locationReq.verticalAccuracy = String.valueOf(position.verticalAccuracy);
    }
}
