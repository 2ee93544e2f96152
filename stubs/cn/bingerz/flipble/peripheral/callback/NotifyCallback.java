package cn.bingerz.flipble.peripheral.callback;

import cn.bingerz.flipble.exception.BLEException;

/**
 * Stand-in for FlipBLE's notify result callback; it runs on the main looper.
 */
public interface NotifyCallback {
    void onNotifySuccess();

    void onNotifyFailure(BLEException exception);

    void onCharacteristicChanged(byte[] data);
}
