package cn.bingerz.flipble.peripheral.callback;

import cn.bingerz.flipble.exception.BLEException;

/**
 * Stand-in for FlipBLE's rssi result callback; it runs on the main looper.
 */
public interface RssiCallback {
    void onRssiSuccess(int rssi);

    void onRssiFailure(BLEException exception);
}
