/*
 * Callback contract for one connected device, each method keyed by its address string: connection
 * start, progress, success, failure and disconnection come first. Then come raw responses, RSSI,
 * config text and device info bytes, and last the find-phone and OAuth events.
 */
package com.wellelio.nutapp.ble.controller.callback;

import com.wellelio.nutapp.ble.controller.oauth.OAuthResult;

public interface DeviceCallback {
    void onConnectStart(String address);
    void onConnectFinish(String address);
    void onConnectFail(String address, int errorType);
    void onConnecting(String address, String message);
    void onConnected(String address);
    void onDisconnected(String address, int status);

    void onReceiveResponse(String address, byte[] response);
    void onDeviceRSSI(String address, int rssi, int status);
    void onDeviceConfigs(String address, String configs);
    void onDeviceInfo(String address, int cid, byte[] rsp);

    void onFindPhone(String address);
    void onOAuthResult(String address, OAuthResult response);
    void onOAuthTapConfirm(String address);
}
