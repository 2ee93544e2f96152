/*
 * Builds and reads the Bundles that carry device commands and their callbacks. Every Bundle holds
 * an int command code and a device ID string, plus at most one extra: a boolean result, an int
 * value or a String value. The builders and parsers share private keys, so a Bundle must be read
 * with the parser that matches the extra it was built with. Reading the wrong type yields the
 * Bundle default of false, 0 or null. Each parser rejects a null Bundle with
 * IllegalArgumentException.
 */
package com.wellelio.nutapp.ble;

import android.os.Bundle;

public class DeviceCmdFactory {

    private static final String KEY_CMD_CODE = "key_cmd_code";
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_EXTRA_RESULT = "key_extra_result";
    private static final String KEY_EXTRA_VALUE = "key_extra_value";

    /**
     * Request codes. Each builder below pairs one of them with the kind of extra its handler
     * reads.
     */
    public static final int DCMD_BIND = 1;
    public static final int DCMD_ABORT_BIND = 2;
    public static final int DCMD_FIND_DEVICE = 3;
    public static final int DCMD_READ_RSSI = 4;
    public static final int DCMD_ALERT = 5;
    public static final int DCMD_ALERT_TIME = 6;
    public static final int DCMD_ADD = 7;
    public static final int DCMD_DFU_MODE = 8;
    public static final int DCMD_DELETE = 9;
    public static final int DCMD_READ_BATTERY = 10;
    public static final int DCMD_READ_HARDWARE = 11;
    public static final int DCMD_READ_FIRMWARE = 12;
    public static final int DCMD_DISABLE = 13;
    public static final int DCMD_ADVANCE_SETTING = 16;

    /**
     * Reply codes, kept in a range separate from the request codes.
     */
    public static final int DCMD_CALLBACK_ABORT = 50;
    public static final int DCMD_CALLBACK_CALL = 51;
    public static final int DCMD_CALLBACK_RSSI = 52;
    public static final int DCMD_CALLBACK_DFU_MODE = 56;
    public static final int DCMD_CALLBACK_DELETE = 57;
    public static final int DCMD_CALLBACK_BATTERY = 58;
    public static final int DCMD_CALLBACK_HARDWARE = 59;
    public static final int DCMD_CALLBACK_FIRMWARE = 60;
    /**
     * Values for the int extra rather than command codes. 17 to 22 lie outside both the request
     * and the reply code ranges.
     */
    public static final int VALUE_FORCE_CONNECT = 17;
    public static final int VALUE_FORCE_DISCONNECT = 18;
    public static final int VALUE_RETRY_AUTH = 19;
    public static final int VALUE_RETRY_DISCOVER = 20;
    public static final int VALUE_PRIORITY_HIGH = 21;
    public static final int VALUE_PRIORITY_LOW = 22;

    /**
     * Base of every builder: it stores only the code and the device ID, and a null deviceId is
     * stored as null.
     */
    private static Bundle createCmd(int cmdCode, String deviceId) {
        Bundle command = new Bundle();
        command.putInt(KEY_CMD_CODE, cmdCode);
        command.putString(KEY_DEVICE_ID, deviceId);
        return command;
    }

    public static Bundle createCmd(int cmdCode, String deviceId, boolean result) {
        Bundle command = createCmd(cmdCode, deviceId);
        command.putBoolean(KEY_EXTRA_RESULT, result);
        return command;
    }

    /**
     * The int and String variants use the same key, so a Bundle holds one or the other, never
     * both.
     */
    public static Bundle createCmd(int cmdCode, String deviceId, int value) {
        Bundle command = createCmd(cmdCode, deviceId);
        command.putInt(KEY_EXTRA_VALUE, value);
        return command;
    }

    public static Bundle createCmd(int cmdCode, String deviceId, String value) {
        Bundle command = createCmd(cmdCode, deviceId);
        command.putString(KEY_EXTRA_VALUE, value);
        return command;
    }

    /**
     * getInt returns 0 when the code is absent, and 0 matches no command constant.
     */
    public static int parseCmdCode(Bundle command) {
        checkCommand(command);
        return command.getInt(KEY_CMD_CODE);
    }

    public static String parseDeviceId(Bundle command) {
        checkCommand(command);
        return command.getString(KEY_DEVICE_ID);
    }

    /**
     * Reads the extra as an int; on a Bundle built with the String variant this yields 0.
     */
    private static int parseIntValue(Bundle command) {
        checkCommand(command);
        return command.getInt(KEY_EXTRA_VALUE);
    }

    private static String parseStringValue(Bundle command) {
        checkCommand(command);
        return command.getString(KEY_EXTRA_VALUE);
    }

    private static boolean parseResult(Bundle command) {
        checkCommand(command);
        return command.getBoolean(KEY_EXTRA_RESULT);
    }

    /**
     * Public aliases of the private parsers for request parameters. parseBooleanResult and
     * parseIntResult below read the same keys for replies.
     */
    public static boolean parseBooleanParam(Bundle command) {
        return parseResult(command);
    }

    public static int parseIntParam(Bundle command) {
        return parseIntValue(command);
    }

    /***********************************************************************************************
     * Command.
     */

    public static Bundle createBindCmd(String deviceId) {
        return createCmd(DCMD_BIND, deviceId);
    }

    /**
     * The boolean is stored under KEY_EXTRA_RESULT; read it with parseBooleanParam or
     * parseBooleanResult.
     */
    public static Bundle createAbortBindCmd(String deviceId, boolean result) {
        return createCmd(DCMD_ABORT_BIND, deviceId, result);
    }

    public static Bundle createCallCmd(String deviceId, boolean result) {
        return createCmd(DCMD_FIND_DEVICE, deviceId, result);
    }

    public static Bundle createReadRSSICmd(String deviceId) {
        return createCmd(DCMD_READ_RSSI, deviceId);
    }

    public static Bundle createReadBatteryCmd(String deviceId) {
        return createCmd(DCMD_READ_BATTERY, deviceId);
    }

    public static Bundle createReadHardwareCmd(String deviceId) {
        return createCmd(DCMD_READ_HARDWARE, deviceId);
    }

    public static Bundle createReadFirmwareCmd(String deviceId) {
        return createCmd(DCMD_READ_FIRMWARE, deviceId);
    }

    public static Bundle createDeviceAlarmCmd(String deviceId, boolean enabled) {
        return createCmd(DCMD_ALERT, deviceId, enabled);
    }

    public static Bundle createAlarmTimeCmd(String deviceId, int alarmCode) {
        return createCmd(DCMD_ALERT_TIME, deviceId, alarmCode);
    }

    /**
     * The product ID goes in the int extra and is read with parseIntParam.
     */
    public static Bundle createAddCmd(String deviceId, int productId) {
        return createCmd(DCMD_ADD, deviceId, productId);
    }

    public static Bundle createDfuModeCmd(String deviceId) {
        return createCmd(DCMD_DFU_MODE, deviceId);
    }

    /**
     * toFactory is carried as the boolean extra.
     */
    public static Bundle createDeleteCmd(String deviceId, boolean toFactory) {
        return createCmd(DCMD_DELETE, deviceId, toFactory);
    }

    public static Bundle createDisableCmd(String deviceId) {
        return createCmd(DCMD_DISABLE, deviceId);
    }

    public static Bundle createAdvancedSettingCmd(String deviceId, int forceMode) {
        return createCmd(DCMD_ADVANCE_SETTING, deviceId, forceMode);
    }

    public static boolean parseBooleanResult(Bundle command) {
        return parseResult(command);
    }

    public static int parseIntResult(Bundle command) {
        return parseIntValue(command);
    }

    public static String parseStringResult(Bundle command) {
        return parseStringValue(command);
    }

    /***********************************************************************************************
     * Command Callback.
     */

    public static Bundle createAbortCallback(String deviceId, boolean result) {
        return createCmd(DCMD_CALLBACK_ABORT, deviceId, result);
    }

    public static Bundle createCallCallback(String deviceId, boolean result) {
        return createCmd(DCMD_CALLBACK_CALL, deviceId, result);
    }

    /**
     * The RSSI goes in the int extra and is read with parseIntResult.
     */
    public static Bundle createReadRSSICallback(String deviceId, int rssi) {
        return createCmd(DCMD_CALLBACK_RSSI, deviceId, rssi);
    }

    public static Bundle createDfuModeCallback(String deviceId, boolean result) {
        return createCmd(DCMD_CALLBACK_DFU_MODE, deviceId, result);
    }

    public static Bundle createDeleteCallback(String deviceId, boolean result) {
        return createCmd(DCMD_CALLBACK_DELETE, deviceId, result);
    }

    public static Bundle createBatteryCallback(String deviceId, int battery) {
        return createCmd(DCMD_CALLBACK_BATTERY, deviceId, battery);
    }

    /**
     * Hardware and firmware replies carry text in the String extra, which is read with
     * parseStringResult.
     */
    public static Bundle createHardwareCallback(String deviceId, String vocCharacterValue) {
        return createCmd(DCMD_CALLBACK_HARDWARE, deviceId, vocCharacterValue);
    }

    public static Bundle createFirmwareCallback(String deviceId, String vocCharacterValue) {
        return createCmd(DCMD_CALLBACK_FIRMWARE, deviceId, vocCharacterValue);
    }

    private static void checkCommand(Bundle command) {
        // Fails early, so a null Bundle raises IllegalArgumentException with a message rather than
        // a NullPointerException at the get call.
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }
    }

}
