/*
 * Base type for one BLE operation aimed at a device address and a pair of service and
 * characteristic UUIDs, and home of the shared command id and payload byte tables. Subclasses fill
 * the public fields in their constructors and build a flipble Command through createCommand, using
 * the priority and callback object the caller passes in. toString builds a log line from the id,
 * the address and the shortened UUIDs, and subclasses append their payload in hex through
 * byteArray2hexString.
 */
package com.wellelio.nutapp.ble.controller.command;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.command.Command;

import com.wellelio.nutapp.ble.controller.CommandData;

import java.util.ArrayList;
import java.util.List;

public abstract class BLECommand {
    // Character Infomation
    public int id;
    /**
     * Printed as-is by toString; subclass constructors copy it in without checking it.
     */
    public String address;
    /**
     * Full UUID strings; toString shows only characters 4 to 7 of each, through extractUUID.
     */
    public String serviceUUID;
    public String charactUUID;
    /**
     * Optional label; toString prints "BLECommand" instead when it is null or empty.
     */
    public String description;

    public static final int COMMAND_SUCCESS = 0;
    public static final int COMMAND_FAILURE = -1;

    /**
     * Ids are grouped by high byte: 0x01xx pairing, 0x02xx config, 0x03xx non-owner and 0x04xx
     * device info. Where a CMD_ byte exists, it equals the low byte, e.g. CID_CONFIG_ALERT_VOLUME
     * 0x020C pairs with CMD_CONFIG_ALERT_VOLUME 0x0C.
     */
    public static final int CID_PAIRING_INDICATE = 0x0100;
    public static final int CID_PAIRING_AUTH_TYPE = 0x0101;
    public static final int CID_PAIRING_AUTH_DATA = 0x0102;
    public static final int CID_PAIRING_PAIRING_STATUS = 0x0103;

    public static final int CID_CONFIG_INDICATE = 0x0200;
    public static final int CID_CONFIG_RUNNING_MODE = 0x0201;
    public static final int CID_CONFIG_ALERT_STATUS = 0x0202;
    public static final int CID_CONFIG_ALERT_DURATION = 0x0203;
    public static final int CID_CONFIG_ALERT_DELAY = 0x0204;
    public static final int CID_CONFIG_ALERT_VOLUME = 0x020C;
    public static final int CID_CONFIG_READ_CONFIG = 0x020D;
    public static final int CID_CONFIG_SHUTDOWN = 0x020E;
    public static final int CID_CONFIG_ENTRY_DFU = 0x020F;

    public static final int CID_DEVICE_INFO_INDICATE = 0x0400;
    public static final int CID_DEVICE_INFO_VENDOR_NAME = 0x0401;
    public static final int CID_DEVICE_INFO_MODEL_NAME = 0x0402;
    public static final int CID_DEVICE_INFO_HARDWARE = 0x0403;
    public static final int CID_DEVICE_INFO_FIRMWARE = 0x0404;
    public static final int CID_DEVICE_INFO_PRODUCT_ID = 0x0405;
    public static final int CID_DEVICE_INFO_SERIAL_NUMBER = 0x0406;
    public static final int CID_DEVICE_INFO_CAPABILITY = 0x0407;
    public static final int CID_DEVICE_INFO_READ_ID_SN_CAP = 0x04F1;

    public static final int CID_NON_OWNER_INDICATE = 0x0300;
    public static final int CID_NON_OWNER_FIND_DEVICE = 0x0301;
    public static final int CID_NON_OWNER_FIND_PHONE = 0x0302;
    public static final int CID_NON_OWNER_BATTERY_NOTIFY = 0x0303;
    public static final int CID_NON_OWNER_READ_BATTERY = 0x0310;

    public static final int CID_READ_BATTERY = 0x0010;
    public static final int CID_READ_HARDWARE = 0x0011;
    public static final int CID_READ_FIRMWARE = 0x0012;
    public static final int CID_READ_MANUFACTURE_NAME = 0x0013;

    public static final int CID_NOTIFY_PHONE_ALERT = 0x0001;
    public static final int CID_NOTIFY_OAUTH = 0x0002;
    public static final int CID_NOTIFY_BATTERY = 0x0003;

    public static final int CID_WRITE_ALERT = 0x0020;
    public static final int CID_WRITE_ALERT_TIME = 0x0021;
    public static final int CID_WRITE_CALL = 0x0022;
    public static final int CID_WRITE_CONFIGS = 0x0023;
    public static final int CID_WRITE_READ_CONFIGS = 0x0024;
    public static final int CID_WRITE_OAUTH_RESULT = 0x0025;
    public static final int CID_WRITE_OAUTH_PASSWORD = 0x0026;
    public static final int CID_WRITE_SHUTDOWN = 0x0027;
    public static final int CID_RETRY_NOTIFY_PHONE_ALERT = 0x0030;
    public static final int CID_RETRY_WRITE_ALERT = 0x0031;
    public static final int CID_DFU_MODE = 0x0028;
    public static final int CID_WRITE_PAIR = 0x0029;

    public static final byte CMD_CONFIG_RUNNING_MODE = 0x01;
    public static final byte CMD_CONFIG_ALERT_STATUS = 0x02;
    public static final byte CMD_CONFIG_ALERT_DURATION = 0x03;
    public static final byte CMD_CONFIG_ALERT_DELAY = 0x04;

    public static final byte CMD_CONFIG_ALERT_VOLUME = 0x0C;
    public static final byte CMD_CONFIG_READ_CONFIG = 0x0D;
    public static final byte CMD_CONFIG_SHUTDOWN = 0x0E;
    public static final byte CMD_CONFIG_ENTRY_DFU = 0x0F;

    /**
     * The protocol bytes reuse small values across meanings: 0x01 is enable, medium and restart. A
     * byte only means something together with the command it goes with.
     */
    public static final byte CMD_NUTALE_PROTOCOL_ENABLE = 0x01;
    public static final byte CMD_NUTALE_PROTOCOL_DISABLE = 0x00;

    /**
     * Levels run downward: LOW is 0x02 and HIGH is 0x00.
     */
    public static final byte CMD_NUTALE_PROTOCOL_LOW = 0x02;
    public static final byte CMD_NUTALE_PROTOCOL_MEDIUM = 0x01;
    public static final byte CMD_NUTALE_PROTOCOL_HIGH = 0x00;

    public static final byte CMD_NUTALE_PROTOCOL_RESTART = 0x01;
    public static final byte CMD_NUTALE_PROTOCOL_SHUTDOWN = 0x00;

    public static final byte CMD_NUTALE_PROTOCOL_AUTH_SUCCESS = 0x00;
    public static final byte CMD_NUTALE_PROTOCOL_DEFAULT_AUTH = 0x00;

    public static final byte CMD_PAIRING_AUTH_TYPE = 0x01;
    public static final byte CMD_PAIRING_AUTH_DATA = 0x02;
    public static final byte CMD_PAIRING_PAIRING_STATUS = 0x03;

    public static final byte CMD_DEVICE_INFO_VENDOR_NAME = 0x01;
    public static final byte CMD_DEVICE_INFO_MODEL_NAME = 0x02;
    public static final byte CMD_DEVICE_INFO_HARDWARE = 0x03;
    public static final byte CMD_DEVICE_INFO_FIRMWARE = 0x04;
    public static final byte CMD_DEVICE_INFO_PRODUCT_ID = 0x05;
    public static final byte CMD_DEVICE_INFO_SERIAL_NUMBER = 0x06;
    public static final byte CMD_DEVICE_INFO_CAPABILITY = 0x07;

    public static final byte CMD_NON_OWNER_FIND_DEVICE = 0x01;
    public static final byte CMD_NON_OWNER_FIND_PHONE = 0x02;

    public static final byte CMD_NON_OWNER_BATTERY_NOTIFY = 0x03;
    public static final byte CMD_NON_OWNER_READ_BATTERY = 0x10;

    /**
     * Returns characters 4 to 7, so "0000180f-0000-1000-8000-00805f9b34fb" gives "180f". A null or
     * empty UUID gives the text "null". So does one shorter than 8 characters, because substring
     * throws and the exception is caught.
     */
    protected String extractUUID(String uuid) {
        if (isEmpty(uuid)) return "null";
        try {
            return uuid.substring(4, 8);
        } catch (Exception ignore) {
            return "null";
        }
    }

    /**
     * Turns each byte into two lowercase hex digits after a space, e.g. {0x0A, (byte)0xFF} gives "
     * 0a ff". Null and empty arrays both give "".
     */
    protected String byteArray2hexString(byte[] bytes) {
        if (bytes == null) return "";
        String temp = "";
        String ret = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 prints "ff" rather than
            // "ffffffff".
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            ret += " " + temp;
        }
        return ret;
    }

    @Override
    public String toString() {
        String desc = isEmpty(description) ? "BLECommand" : description;
        String srv = extractUUID(serviceUUID);
        String chact = extractUUID(charactUUID);
        return String.format("\n%s: CmdID: 0x%04x  Mac: %s  Service: %s Charact: %s  ",
                desc, id, address, srv, chact);
    }

    public static boolean isEmpty(CharSequence target) {
        return target == null || target.length() == 0;
    }

    /**
     * Returns a new empty list on each call; IndicateCommand and NotifyCommand override it to
     * parse their received bytes.
     */
    public List<CommandData> getCommandData() {
        return new ArrayList<>();
    }

    /**
     * The callback is untyped here; each subclass casts it to the callback type its library call
     * needs.
     */
    public abstract Command createCommand(Peripheral peripheral, int priority, Object callback);
}
