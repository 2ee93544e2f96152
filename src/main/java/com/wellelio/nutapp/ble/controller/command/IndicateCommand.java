/*
 * Builds a flipble indicate command for one service and characteristic. The received bytes sit in
 * indicateValue, where getCommandData parses them and toString prints them as hex.
 */
package com.wellelio.nutapp.ble.controller.command;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.callback.IndicateCallback;
import cn.bingerz.flipble.peripheral.command.Command;

import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.CommandData;

import java.util.List;

public class IndicateCommand extends BLECommand {
    /**
     * Null until assigned from outside; toString then prints an empty payload.
     */
    public byte[] indicateValue;

    public IndicateCommand(int id, String address, String service, String charact) {
        this.id = id;
        this.address = address;
        this.serviceUUID = service;
        this.charactUUID = charact;
    }

    @Override
    public Command createCommand(Peripheral peripheral, int priority, Object callback) {
        // Gives null when there is no peripheral, so callers must check the result. The callback
        // must be an IndicateCallback, or the cast throws ClassCastException.
        if (peripheral == null) return null;
        return peripheral.createIndicate(priority, this.serviceUUID, this.charactUUID, true, (IndicateCallback) callback);
    }

    @Override
    public List<CommandData> getCommandData() {
        return BleUtil.parseCommandData(indicateValue);
    }

    @Override
    public String toString() {
        return super.toString() + String.format("IndicateDate:%s ", byteArray2hexString(this.indicateValue));
    }
}
