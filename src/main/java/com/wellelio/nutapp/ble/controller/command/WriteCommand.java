/*
 * Builds a flipble write command that sends writeValue to one service and characteristic, and
 * defines the payload bytes used for writes. The payload is set in the constructor and handed on
 * unchanged by createCommand; toString prints it in hex after the common header.
 */
package com.wellelio.nutapp.ble.controller.command;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.callback.WriteCallback;
import cn.bingerz.flipble.peripheral.command.Command;

public class WriteCommand  extends BLECommand {

    /**
     * The constructor stores the caller's array reference, not a copy, so changes the caller makes
     * before createCommand runs change the bytes sent.
     */
    public byte[] writeValue;

    public WriteCommand(int id, String address, String service, String charact, byte[] values) {
        this.id = id;
        this.address = address;
        this.serviceUUID = service;
        this.charactUUID = charact;
        this.writeValue = values;

    }
    @Override
    public Command createCommand(Peripheral peripheral, int priority, Object callback) {
        // A null peripheral gives null. The callback is cast to WriteCallback, and a null
        // writeValue is passed on unchecked.
        if (peripheral == null) return null;
        return peripheral.createWrite(priority, this.serviceUUID, this.charactUUID,
                writeValue, (WriteCallback) callback);

    }

    @Override
    public String toString() {
        return super.toString() + String.format("WriteDate:%s ", byteArray2hexString(this.writeValue));
    }

    // Alert
    public static final byte CMD_DISCONNECT_ALERT_OFF = 0;
    public static final byte CMD_DISCONNECT_ALERT_ON = 1;
    public static final byte CMD_WRITE_OAUTH_RESULT = 0x02;
    public static final byte CMD_CALL_ALERT_OFF = 0x03;
    public static final byte CMD_CALL_ALERT_ON = 0x04;
    public static final byte CMD_WRITE_PASSWORD = 0x04;
    public static final byte CMD_DEVICE_SHUTDOWN = 6;
    public static final byte CMD_DEVICE_SLEEP = 7;

    /**
     * Both constants still compile, but the compiler warns wherever they are used.
     */
    @Deprecated
    public static final byte WRITE_WECHAT_UUID = 0x08;
    @Deprecated
    public static final byte WRITE_WECHAT_MAJOR_MINOR = 0x0A;
    public static final byte CMD_CONTROL_FLASH = 0x32;
    public static final byte CMD_PLAY_SOUND = 0x31;
    public static final byte CMD_WRITE_ALERT_TIME = 0x25;
    public static final byte CMD_WRITE_CONFIGS = 0x1A;
    public static final byte CMD_READ_CONFIGS = 0x1C;
    public static final byte CMD_DEVICE_VOLUME = 0x21;

    public static final byte CMD_WRITE_DEVICE_PAIRED = 0x41;
    public static final byte CMD_WRITE_DEVICE_UNPAIR = 0x42;
    /**
     * This is a payload byte, separate from the command id CID_DFU_MODE (0x0028) in BLECommand.
     */
    public static final byte CMD_DFU_MODE = 0x14;
}
