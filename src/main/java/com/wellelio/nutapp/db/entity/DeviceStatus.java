/*
 * Tracks per-device scan, connection and alert timestamps in milliseconds and decides from them
 * whether an alert is still inside its quiet window. Each check compares System.currentTimeMillis
 * with a stored time, and the two single-time checks treat a time of zero or below as never set.
 */
package com.wellelio.nutapp.db.entity;

public class DeviceStatus {
    private int id;
    public String deviceId;
    public String ssid;
    public String latestSSID;
    public long createTime; // 创建时间
    public long latLngTime; //经纬度对应的时间
    public double latitude;
    public double longitude;
    public long latestLatLngTime; //经纬度对应的时间
    public double latestLatitude;
    public double latestLongitude;

    public long scannedTime; //蓝牙扫描到的时间
    public long connectedTime; //与蓝牙连接上的时间
    public long disconnectedTime;

    public long lowBatteryAlertTime; //设备电量低的提醒时间（一天只弹一次通知）
    public long findDeviceAlertTime; //查找设备时间
    public long leftBehindAlertTime; //丢物提醒时间
    public long connectAlertTime; //连接提醒时间
    public long disconnectAlertTime; //断开连接提醒时间

    /**
     * True only within 24 hours of the last low-battery alert: an alert 23 hours ago gives true
     * and one 25 hours ago gives false, which limits the alert to once a day.
     */
    public boolean isPostedAlertLowBattery() {
        if (lowBatteryAlertTime <= 0) {
            return false;
        }
        return System.currentTimeMillis() - lowBatteryAlertTime <= 24 * 60 * 60 * 1000;
    }

    /**
     * The find state lasts 12 seconds after findDeviceAlertTime; a time of 0 or less gives false.
     */
    public boolean isFindingDeviceAlert() {
        if (findDeviceAlertTime <= 0) {
            return false;
        }
        return System.currentTimeMillis() - findDeviceAlertTime <= 12 * 1000;
    }

    /**
     * Returns true, meaning treat as already alerted, unless all of these hold: the device was
     * connected and then disconnected, the scan and the connect both came before the disconnect,
     * the connection lasted over 10 minutes, and the disconnect was within the last hour. Example:
     * connected at t, disconnected at t+15 min, now t+20 min makes all of them hold.
     */
    public boolean isPostedAlertLeftBehind() {
        boolean haveConnectTime = connectedTime > 0 && disconnectedTime > 0;
        boolean connectedAfterStartScan = scannedTime < disconnectedTime && connectedTime < disconnectedTime;
        boolean connectedDeviceOver10Minute = disconnectedTime - connectedTime > 10 * 60 * 1000;
        boolean disconnectedInOneHour = System.currentTimeMillis() - disconnectedTime <= 60 * 60 * 1000;
        if (!haveConnectTime || !connectedAfterStartScan || !connectedDeviceOver10Minute || !disconnectedInOneHour) {
            //条件不满足时视为已提醒，不再弹窗
            return true;
        }
        // An alert stamped at or after this connection's start counts as already shown for this
        // connection.
        return leftBehindAlertTime >= connectedTime;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
