package cn.bingerz.flipble.utils;

import cn.bingerz.flipble.central.CentralManager;

/**
 * Stand-in for FlipBLE's scanner-client release: the in-memory radio holds no system scanner
 * clients, so releasing them ends the scan in progress, as it does on a phone.
 */
public class BLEHackingMethod {

    public static boolean releaseAllScanClient() {
        CentralManager.getInstance().stopScan();
        return true;
    }
}
