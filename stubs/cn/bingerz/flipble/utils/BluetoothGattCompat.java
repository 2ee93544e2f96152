package cn.bingerz.flipble.utils;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

import standin.ble.Tracker;

/**
 * Stand-in for FlipBLE's GATT wrapper: the GATT client side of one link over the in-memory radio
 * (standin.ble). Holds the services found by the last discovery.
 */
public class BluetoothGattCompat {
    private final Tracker mTracker;
    private List<BluetoothGattService> mServices = new ArrayList<>();

    public BluetoothGattCompat(Tracker tracker) {
        mTracker = tracker;
    }

    /** Reads the device's GATT table again; false when the device is no longer linked. */
    public boolean discoverServices() {
        if (!mTracker.isConnected()) {
            return false;
        }
        mServices = new ArrayList<>(mTracker.getServices());
        return true;
    }

    public List<BluetoothGattService> getServices() {
        return mServices;
    }
}
