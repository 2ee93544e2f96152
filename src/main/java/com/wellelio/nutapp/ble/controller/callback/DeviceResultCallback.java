/*
 * Reports a single success or failure, with an error code, for a device address.
 */
package com.wellelio.nutapp.ble.controller.callback;

public interface DeviceResultCallback {
    void onSuccess(String address);
    void onFailure(String address, int errorType);
}
