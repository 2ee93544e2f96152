/*
 * Builds a flipble read command for one service and characteristic, and toString prints readValue
 * in hex. There is no getCommandData override, so this class returns the base empty list.
 */
package com.wellelio.nutapp.ble.controller.command;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.callback.ReadCallback;
import cn.bingerz.flipble.peripheral.command.Command;

public class ReadCommand extends BLECommand {

    public byte[] readValue;

    public ReadCommand(int id, String address, String service, String charact) {
        this.id = id;
        this.address = address;
        this.serviceUUID = service;
        this.charactUUID = charact;

    }

    @Override
    public Command createCommand(Peripheral peripheral, int priority, Object callback) {
        // A null peripheral gives null; otherwise the callback is cast to ReadCallback, which
        // throws on any other type.
        if (peripheral == null) return null;
        return peripheral.createRead(priority, this.serviceUUID, this.charactUUID,
                (ReadCallback) callback);
    }

    @Override
    public String toString() {
        return super.toString() + String.format("ReadDate:%s ", byteArray2hexString(this.readValue));
    }
}
