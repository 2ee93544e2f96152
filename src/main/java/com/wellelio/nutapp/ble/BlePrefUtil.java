/*
 * Static helpers that save and read the time a BLE device was last scanned, kept in a private
 * SharedPreferences file named "ble".
 */
package com.wellelio.nutapp.ble;

import android.content.Context;
import android.content.SharedPreferences;

public class BlePrefUtil {

    private static final String FILE_NAME = "ble";
    private static final String KEY_CURRENT_PRODUCT_ID = "current_product_id";
    private static final String KEY_LATEST_SCANNED_TIME = "latest_scanned_time";

    private BlePrefUtil() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** 保存BLE最近扫描到设备的时间 */
    public static void saveLatestScannedTime(Context context, long scannedTime) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(KEY_LATEST_SCANNED_TIME, scannedTime);
        // apply writes to disk in the background, but getLatestScannedTime in the same process
        // already sees the new value.
        editor.apply();
    }

    /** 获取BLE最近扫描到设备的时间 */
    public static long getLatestScannedTime(Context context, long defaultValue) {
        return getPreferences(context).getLong(KEY_LATEST_SCANNED_TIME, defaultValue);
    }

    public static void clear(Context context) {
        // Removes every key in the file, so later reads return the caller's default value.
        getPreferences(context).edit().clear().apply();
    }
}
