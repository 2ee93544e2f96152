package com.wellelio.nutapp.ble;

/**
 * Result codes: success is 0 and failure is 0x101 (257).
 */
public class BleStatus {

    /** Operation completed successfully. */
    public static final int RESULT_SUCCESS = 0;

    /** Operation failed */
    public static final int RESULT_FAILURE = 0x101;

}
