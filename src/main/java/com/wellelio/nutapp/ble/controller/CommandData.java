/*
 * A plain holder that pairs an integer command type with its raw byte payload.
 */
package com.wellelio.nutapp.ble.controller;

public class CommandData {
    public int type;
    public byte[] data;

    public CommandData(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
