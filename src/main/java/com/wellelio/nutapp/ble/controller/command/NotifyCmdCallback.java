/*
 * Delivers changed values and an integer result code for a NotifyCommand.
 */
package com.wellelio.nutapp.ble.controller.command;

public interface NotifyCmdCallback {
    void onChanged(NotifyCommand cmd, byte[] value);
    void onResult(NotifyCommand cmd, int code);
}
