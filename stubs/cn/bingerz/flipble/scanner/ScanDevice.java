package cn.bingerz.flipble.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for FlipBLE's ScanDevice: one scan hit, with the signal strength it was heard at.
 */
public class ScanDevice {
    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final ScanRecord mScanRecord;

    public ScanDevice(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public ScanRecord getScanRecord() {
        return mScanRecord;
    }
}
