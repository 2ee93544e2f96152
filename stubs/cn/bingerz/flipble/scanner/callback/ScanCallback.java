package cn.bingerz.flipble.scanner.callback;

import java.util.List;

import cn.bingerz.flipble.scanner.ScanDevice;

/**
 * Stand-in for FlipBLE's scan callback; it runs on the main looper. onScanStarted and
 * onScanFinished come once per scan round, onScanning once per device and round.
 */
public interface ScanCallback {
    void onScanStarted();

    void onScanning(ScanDevice scanDevice);

    void onScanFinished(List<ScanDevice> scanDeviceList);

    void onScanFailed(int errorCode);
}
