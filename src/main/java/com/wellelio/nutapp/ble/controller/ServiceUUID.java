/*
 * Expands 16-bit Bluetooth ids into full 128-bit UUID strings and shortens full UUIDs to four
 * characters for logs. It also holds the service and characteristic UUIDs that the controller
 * uses, some expanded from short ids and some kept as full custom values.
 */
package com.wellelio.nutapp.ble.controller;

import android.text.TextUtils;

public class ServiceUUID {

    /**
     * Inserts the id into the Bluetooth base UUID, so "180F" becomes
     * "0000180F-0000-1000-8000-00805f9b34fb". The input's case is kept and its length is not
     * checked.
     */
    public static String buildUUID(String uuid) {
        return String.format("0000%s-0000-1000-8000-00805f9b34fb", uuid);
    }

    /**
     * Keeps characters 4 to 7: "0000180f-…" gives "180f", and "FA590001-…" gives "0001". Null or
     * empty input gives the literal text "null", and so does a string shorter than eight
     * characters, where substring throws.
     */
    public static String extractUUID(String uuid) {
        boolean empty = TextUtils.isEmpty(uuid);
        if (empty) return "null";
        try {
            uuid = uuid.substring(4, 8);
        } catch (Exception e) {
            uuid = "null";
        }
        return uuid;
    }

    /**
     * Full custom UUIDs kept as written; extractUUID reduces them to the four characters after the
     * first four.
     */
    public static final String PAIRING_CONTROL_POINT = "FA590001-EDBC-4EE6-8ED5-DDD3EDE4F54B";
    public static final String CONFIG_CONTROL_POINT = "FA590002-EDBC-4EE6-8ED5-DDD3EDE4F54B";
    public static final String NON_OWNER_CONTROL_POINT = "FA590003-EDBC-4EE6-8ED5-DDD3EDE4F54B";
    public static final String DEVICE_INFORMATION_POINT = "FA590004-EDBC-4EE6-8ED5-DDD3EDE4F54B";
    public static final String SERVICE_FINDER_TRACKER = "7A7A6B6A-0900-3230-3133-4E7574616C65";

    public static final String SERVICE_IMMEDIATE_ALERT = buildUUID("1802");
    public static final String IMMEDIATE_ALERT_LEVEL = buildUUID("2A06");
    public static final String SERVICE_LINK_LOSS = buildUUID("1803");
    public static final String SERVICE_TX_POWER = buildUUID("1804");
    public static final String SERVER_DEVICE_INFO = buildUUID("180A");
    public static final String FIRMWARE_VERSION = buildUUID("2A26");
    public static final String HARDWARE_VERSION = buildUUID("2A27");
    public static final String MANUFACTURE_NAME = buildUUID("2A29");
    public static final String SERVICE_BATTERY = buildUUID("180F");
    public static final String BATTERY_LEVEL = buildUUID("2A19");
    public static final String DESCRIPTOR = buildUUID("2902");
    public static final String SERVICE_OAUTH = buildUUID("FF00");
    public static final String OAUTH_WRITE_PWD = buildUUID("FF02");
    public static final String OAUTH_READ_RANDOM = buildUUID("FF05");
    public static final String WRITE_COMMAND = buildUUID("FF01");
    public static final String SERVICE_PHONE_ALERT = buildUUID("FFE0");
    public static final String PHONE_ALERT = buildUUID("FFE1");
    public static final String SERVICE_DFU = buildUUID("FE59");
    public static final String SERVICE_NUTALE = buildUUID("0900");
}
