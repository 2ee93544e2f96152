/*
 * Builds a flipble notify command for one service and characteristic and keeps the received bytes
 * in notifyValue. getCommandData parses those bytes and toString prints them as hex. The class
 * also holds byte constants for click kinds and acknowledgement codes.
 */
package com.wellelio.nutapp.ble.controller.command;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.callback.NotifyCallback;
import cn.bingerz.flipble.peripheral.command.Command;

import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.CommandData;

import java.util.List;

public class NotifyCommand extends BLECommand {

    /**
     * Null until assigned from outside; toString then prints an empty payload.
     */
    public byte[] notifyValue;

    public static final byte CMD_SINGLE_CLICK = 0x11;
    public static final byte CMD_DOUBLE_CLICK = 0x12;
    public static final byte CMD_LONG_CLICK = 0x13;

    public static final byte ACK_SUCCESS = 0x55;
    /**
     * Written in decimal, unlike its neighbours: 21 is 0x15.
     */
    public static final byte ACK_DFU_MODE = 21;
    public static final byte ACK_WRITE_PASSWORD = 0x05;

    public NotifyCommand(int id, String address, String service, String charact) {
        this.id = id;
        this.address = address;
        this.serviceUUID = service;
        this.charactUUID = charact;
    }

    @Override
    public Command createCommand(Peripheral peripheral, int priority, Object callback) {
        // Gives null when there is no peripheral. The callback must be a NotifyCallback, or the
        // cast throws ClassCastException.
        if (peripheral == null) return null;
        return peripheral.createNotify(priority, this.serviceUUID, this.charactUUID, true, (NotifyCallback) callback);
    }

    @Override
    public List<CommandData> getCommandData() {
        return BleUtil.parseCommandData(notifyValue);
    }
    @Override
    public String toString() {
        return super.toString() + String.format("NotifyDate:%s ", byteArray2hexString(this.notifyValue));
    }
}
