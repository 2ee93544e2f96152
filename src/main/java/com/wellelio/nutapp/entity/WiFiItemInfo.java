/*
 * Pairs one Wi-Fi SSID with a mutable checked flag, so each entry in a selectable SSID list keeps
 * its own selection state; both values can change after construction.
 */
package com.wellelio.nutapp.entity;

public class WiFiItemInfo {

    private String wifiSSID; //Wi-Fi SSID 字符串
    private boolean isChecked; //Wi-Fi 是否处于选中状态

    public WiFiItemInfo(String wifiSSID, boolean isChecked) {
        this.wifiSSID = wifiSSID;
        this.isChecked = isChecked;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }
}
