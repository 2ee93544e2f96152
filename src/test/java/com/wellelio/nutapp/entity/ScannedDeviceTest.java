package com.wellelio.nutapp.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.wellelio.nutapp.ble.BleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;
import standin.ble.Radio;
import standin.ble.Tracker;

/** What the app reads from trackers' advertisements, heard with its own scan filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScannedDeviceTest {

    @Test
    public void readsProductPairingAndBatteryFromTheAdvertisement() {
        Tracker paired = Radio.get().add(new Tracker("C0:11:22:33:44:55", 3));
        paired.pairType = 1;
        paired.setBattery(20);
        Radio.get().add(new Tracker("C0:11:22:33:44:66", 16)).pairType = 0xFF;
        Radio.get().add(new Tracker("C0:11:22:33:44:77", 3)).name = "tag";

        BluetoothAdapter.getDefaultAdapter().enable();
        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();
        builder.setScanDuration(1000L);
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setScanFilterConfigs(BleUtil.getScanFilterConfig(true));
        List<ScannedDevice> found = new ArrayList<>();
        CentralManager.getInstance().startScan(false, builder.build(), new ScanCallback() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onScanning(ScanDevice scanDevice) {
                found.add(new ScannedDevice(scanDevice));
            }

            @Override
            public void onScanFinished(List<ScanDevice> scanDeviceList) {
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the "tag" is no tracker of the app's
        assertEquals(2, found.size());
        found.sort(Comparator.comparing(ScannedDevice::getAddress));
        ScannedDevice device = found.get(0);
        assertEquals(String.valueOf(0xC01122334455L), device.getDeviceId());
        assertEquals(3, device.productId);
        assertEquals(ScannedDevice.PARING_STATUS_PAIRED, device.pairingStatus);
        assertEquals(ScannedDevice.BATTERY_STATUS_LOW, device.batteryStatus);
        assertFalse(device.isDfuModeService());
        // without a pair type neither status is known
        device = found.get(1);
        assertEquals(16, device.productId);
        assertEquals(ScannedDevice.DEVICE_STATUS_UNKNOWN, device.pairingStatus);
        assertEquals(ScannedDevice.DEVICE_STATUS_UNKNOWN, device.batteryStatus);
        assertFalse(device.isUnpairStatus());
    }
}
