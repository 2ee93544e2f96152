package cn.bingerz.flipble.exception;

/**
 * Stand-in for the BLE library FlipBLE (not served on any registry): the error a GATT operation
 * reports. The codes are this stand-in's own, chosen from what the app's controllers check.
 */
public class BLEException extends Exception {
    /** The device refused the operation, or the connection attempt failed. */
    public static final int CODE_GATT = 100;
    /** There is no link to the device, or it was lost before the operation ran. */
    public static final int CODE_NOT_CONNECTED = 101;
    /** The characteristic lacks the property the operation needs. */
    public static final int CODE_NOT_SUPPORTED = 102;
    /** The service or characteristic is not among the discovered ones. */
    public static final int CODE_NOT_FOUND = 103;
    /** The device did not answer in time. */
    public static final int CODE_TIMEOUT = 110;

    private final int mCode;

    public BLEException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return getMessage() + "<" + mCode + ">";
    }
}
