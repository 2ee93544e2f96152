/*
 * Delivers an integer result code for a finished ReadCommand.
 */
package com.wellelio.nutapp.ble.controller.command;

public interface ReadCmdCallback {
    void onResult(ReadCommand cmd, int code);
}
