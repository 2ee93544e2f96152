package cn.bingerz.flipble.peripheral.callback;

import cn.bingerz.flipble.exception.BLEException;

/**
 * Stand-in for FlipBLE's indicate result callback; it runs on the main looper.
 */
public interface IndicateCallback {
    void onIndicateSuccess();

    void onIndicateFailure(BLEException exception);

    void onCharacteristicChanged(byte[] data);
}
