package cn.bingerz.flipble.peripheral.callback;

import cn.bingerz.flipble.exception.BLEException;

/**
 * Stand-in for FlipBLE's read result callback; it runs on the main looper.
 */
public interface ReadCallback {
    void onReadSuccess(byte[] data);

    void onReadFailure(BLEException exception);
}
