package cn.bingerz.flipble.peripheral.callback;

import cn.bingerz.flipble.exception.BLEException;
import cn.bingerz.flipble.peripheral.Peripheral;

/**
 * Stand-in for FlipBLE's connection callback; it runs on the main looper. onConnectFail gets a
 * ConnectException. onDisConnected reports a link that was up: isActive is true when this phone
 * ended it (CentralManager.disconnectAllDevice), false when the link was lost.
 */
public interface ConnectStateCallback {
    void onStartConnect();

    void onConnectFail(BLEException exception);

    void onConnectSuccess(Peripheral peripheral, int status);

    void onDisConnected(boolean isActive, String address, int status);
}
