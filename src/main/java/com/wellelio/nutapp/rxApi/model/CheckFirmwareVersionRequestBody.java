/*
 * Immutable payload pairing a device name with a firmware version string, both fixed at
 * construction.
 */
package com.wellelio.nutapp.rxApi.model;

public class CheckFirmwareVersionRequestBody {
    public final String deviceName;
    public final String firmwareVersion;

    public CheckFirmwareVersionRequestBody(String deviceName, String firmwareVersion) {
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
    }
}
