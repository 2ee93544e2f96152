package cn.bingerz.flipble.peripheral.callback;

import cn.bingerz.flipble.exception.BLEException;

/**
 * Stand-in for FlipBLE's write result callback; it runs on the main looper.
 */
public interface WriteCallback {
    void onWriteSuccess();

    void onWriteFailure(BLEException exception);
}
