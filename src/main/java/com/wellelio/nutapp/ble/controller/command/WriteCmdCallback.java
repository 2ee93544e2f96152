/*
 * Delivers an integer result code for a finished WriteCommand.
 */
package com.wellelio.nutapp.ble.controller.command;

public interface WriteCmdCallback {
    void onResult(WriteCommand cmd, int code);
}
