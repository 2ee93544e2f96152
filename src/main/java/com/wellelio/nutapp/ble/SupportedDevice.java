/*
 * A plain holder that pairs a device name with a service UUID string, both as public, mutable
 * fields.
 */
package com.wellelio.nutapp.ble;

public class SupportedDevice {
    public String deviceName;
    public String serviceUUID;
    public SupportedDevice(String deviceName, String serviceUUID) {
        this.deviceName = deviceName;
        this.serviceUUID = serviceUUID;
    }
}
