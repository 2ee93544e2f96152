/*
 * Collects per-address diagnostic strings about BLE connection progress and turns them, along with
 * phone, app and pairing details, into one JSON report. Each address owns its own map of fields.
 * init seeds blank fields, the put methods overwrite single fields, syncState4DeviceManager
 * records displayed versus actual link state, and buildInfo assembles the report. The outer map is
 * created lazily, so buildInfo before any write gets a null "Info" array, and JSONObject drops
 * that key.
 */
package com.wellelio.nutapp.ble.controller;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.bingerz.flipble.central.CentralManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ble.DeviceControllerManager;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接状态检查
 */
public class ConnectStateDoctor {

    /**
     * These are the field names inside each per-address map, and they become the JSON keys of each
     * entry in "Info".
     */
    private static final String KEY_DEVICE_MAC = "Mac";
    private static final String KEY_DEVICE_TYPE = "Type";
    private static final String KEY_CONNECTING = "Connecting";
    private static final String KEY_CONNECTED = "Connected";
    private static final String KEY_DISCONNECTED = "Disconnect";
    private static final String KEY_OAUTH_RESULT = "OAuth";
    private static final String KEY_CONNECT_STATE = "State";

    /**
     * The outer key is the device address and the inner map goes from field to value. It stays
     * null until the first accepted putValue.
     */
    private Map<String, Map<String, String>> mConnectStateDoctorInfos;
    /**
     * The literal "Null" default means "ScanFail" appears in every report, even when setScanStatus
     * was never called.
     */
    private String mScanFailedStatus = "Null";

    public ConnectStateDoctor() {

    }

    /**
     * Blanks every field except Disconnect, which keeps any earlier value. Mac becomes the address
     * without colons, so "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF".
     */
    public void init(String address) {
        putDeviceMac(address, address);
        putDeviceType(address, "");
        putConnecting(address, "");
        putConnected(address, "");
        putOAuth(address, "");
        putState(address, "");
    }

    private void putValue(String address, String key, String value) {
        // An empty address or key is dropped silently. A null value is still stored, since HashMap
        // accepts it.
        if(TextUtils.isEmpty(address) || TextUtils.isEmpty(key)) {
            return ;
        }
        
        if(mConnectStateDoctorInfos == null) {
            mConnectStateDoctorInfos = new HashMap<>();
        }

        Map<String, String> details = mConnectStateDoctorInfos.get(address);
        if(details == null) {
            details = new HashMap<>();
        }

        details.put(key, value);

        // The put back matters only for a newly created inner map. For an existing one it
        // re-stores the same object.
        mConnectStateDoctorInfos.put(address, details);
    }

    public void putDeviceMac(String address, String deviceMac) {
        // A null MAC passes through unchanged instead of throwing.
        String mac = null == deviceMac ? deviceMac : deviceMac.replace(":","");
        putValue(address, KEY_DEVICE_MAC, mac);
    }

    public void putDeviceType(String address, String deviceType) {
        putValue(address, KEY_DEVICE_TYPE, deviceType);
    }

    public void putConnecting(String address, String connectingTime) {
        putValue(address, KEY_CONNECTING, connectingTime);
    }

    public void putConnected(String address, String connectedTime) {
        putValue(address, KEY_CONNECTED, connectedTime);
    }

    public void putDisconnect(String address, String time) {
        putValue(address, KEY_DISCONNECTED, time);
    }

    public void putOAuth(String address, String result) {
        putValue(address, KEY_OAUTH_RESULT, result);
    }

    public void putState(String address, String state) {
        putValue(address, KEY_CONNECT_STATE, state);
    }

    public void syncState4DeviceManager(DeviceControllerManager deviceControllerManager) {
        try {
            if(deviceControllerManager == null || mConnectStateDoctorInfos == null) {
                return ;
            }

            // The keys are copied into a list to fix one order, so that each index in addrArray
            // matches the same index in the boolean result.
            List<String> addrList = new ArrayList<>(mConnectStateDoctorInfos.keySet());

            if(addrList.isEmpty()) {
                return ;
            }

            String[] addrArray = addrList.toArray(new String[addrList.size()]);
            // One boolean is expected per address, in the same order. The loop is bounded by the
            // result length, not by the address count.
            boolean[] bleConnectedStates = CentralManager.getInstance().isBLEConnected(addrArray);
            for (int i = 0; i < bleConnectedStates.length; i++) {
                String addr = addrArray[i];
                DeviceController controller = deviceControllerManager.get(addr);
                if(controller != null) {
                    boolean viewConnected = controller.isConnected();
                    boolean realConnected = bleConnectedStates[i];
                    // For example, "V-true|R-false" means the controller shows connected while the
                    // stack reports no link. Addresses with no controller keep their previous
                    // State.
                    putState(addr, String.format("V-%s|R-%s", viewConnected, realConnected));
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, so states written before the exception remain updated.
            e.printStackTrace();
        }
    }

    public String buildInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UAgent", getUserAgent());
            jsonObject.put("Paired", getSystemPairedNut());
            jsonObject.put("ScanFail", mScanFailedStatus);
            jsonObject.put("Info", buildInfo2JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The result is "<versionName>-<model>-<OS version>", or just "<model>-<OS version>" when
     * package info is unavailable.
     */
    private String getUserAgent() {
        String deviceInfo =
                String.format("%s-%s", GeneralUtil.getDeviceModel(), GeneralUtil.getDeviceVersionName());
        PackageInfo apkInfo = NutTrackerApplication.getInstance().getPackageInfo();
        if(apkInfo != null) {
            deviceInfo = String.format("%s-%s", apkInfo.versionName, deviceInfo);
        }
        return deviceInfo;
    }

    private JSONArray getSystemPairedNut() {
        Set<BluetoothDevice> pairedDevices = CentralManager.getInstance().getBondedDevices();
        List<String> nutList = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            String name = bluetoothDevice.getName();
            // The name match is case-sensitive and requires a lowercase "nut" prefix. The
            // addresses listed keep their colons, unlike the Mac field.
            if(!TextUtils.isEmpty(name) && name.startsWith("nut")) {
                nutList.add(bluetoothDevice.getAddress());
            }
        }
        return new JSONArray(nutList);
    }

    /**
     * Produces one JSON object per address, in HashMap iteration order, which is unspecified.
     */
    private JSONArray buildInfo2JSONArray() {
        if(mConnectStateDoctorInfos == null || mConnectStateDoctorInfos.isEmpty()) {
            return null;
        }
        List<Map<String, String>> addrInfos = new ArrayList<>();
        Set<String> addressSet = mConnectStateDoctorInfos.keySet();
        for (String address : addressSet) {
            addrInfos.add(mConnectStateDoctorInfos.get(address));
        }
        return new JSONArray(addrInfos);
    }

    public void setScanStatus(String error) {
        // The string is stored as given. A null here makes buildInfo omit "ScanFail", because
        // JSONObject removes keys put with null.
        mScanFailedStatus = error;
    }
}
