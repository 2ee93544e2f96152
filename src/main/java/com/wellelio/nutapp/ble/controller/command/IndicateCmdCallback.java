/*
 * Delivers changed values and an integer result code for an IndicateCommand.
 */
package com.wellelio.nutapp.ble.controller.command;

public interface IndicateCmdCallback {
    void onChanged(IndicateCommand cmd, byte[] value);
    void onResult(IndicateCommand cmd, int code);
}
