package cn.bingerz.flipble.exception;

/**
 * Stand-in for FlipBLE's connect failure: carries the GATT status the connection ended with.
 */
public class ConnectException extends BLEException {
    private final int mStatus;

    public ConnectException(int status, String message) {
        super(CODE_GATT, message);
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
