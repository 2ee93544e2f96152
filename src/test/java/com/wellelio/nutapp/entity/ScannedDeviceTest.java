/*
 * Puts trackers on the Radio and runs one scan through the flipble CentralManager with the app's
 * own BleUtil filters. It then checks what ScannedDevice reads from each result: device id,
 * product id, pairing and battery status, and, for a tracker in DFU mode, its normal address taken
 * from service data. scan() idles the main looper past the one-second scan, so every result has
 * arrived before it returns. The @After clears the radio and destroys the CentralManager
 * singleton, so a later test starts with no trackers and no scan state.
 */
package com.wellelio.nutapp.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.ParcelUuid;

import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.ServiceUUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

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

    @After
    public void clearTheAir() {
        Radio.get().clear();
        CentralManager.getInstance().destroy();
    }

    /** What one scan with the app's filters (DFU targets too) hears. */
    private static List<ScannedDevice> scan() {
        BluetoothAdapter.getDefaultAdapter().enable();
        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();
        builder.setScanDuration(1000L);
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // true adds the DFU-mode filters to the normal tracker ones, which the second test needs.
        builder.setScanFilterConfigs(BleUtil.getScanFilterConfig(true));
        List<ScannedDevice> found = new ArrayList<>();
        CentralManager.getInstance().startScan(false, builder.build(), new ScanCallback() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onScanning(ScanDevice scanDevice) {
                // Each result is wrapped as it is heard. The list is read only after the looper
                // idling below.
                found.add(new ScannedDevice(scanDevice));
            }

            @Override
            public void onScanFinished(List<ScanDevice> scanDeviceList) {
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        });
        // Two seconds of looper time cover the 1000 ms scan duration set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return found;
    }

    @Test
    public void readsProductPairingAndBatteryFromTheAdvertisement() {
        // Pair type 1 with battery 20 reads back as paired and low battery.
        Tracker paired = Radio.get().add(new Tracker("C0:11:22:33:44:55", 3));
        paired.pairType = 1;
        paired.setBattery(20);
        // Product 16 with pair type 0xFF: the second test case below.
        Radio.get().add(new Tracker("C0:11:22:33:44:66", 16)).pairType = 0xFF;
        Radio.get().add(new Tracker("C0:11:22:33:44:77", 3)).name = "tag";

        List<ScannedDevice> found = scan();

        // the "tag" is no tracker of the app's
        assertEquals(2, found.size());
        // Scan order is not fixed. Sorting by address puts ...:55 before ...:66.
        found.sort(Comparator.comparing(ScannedDevice::getAddress));
        ScannedDevice device = found.get(0);
        // The device id is the MAC read as one 48-bit number, written in decimal.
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

    @Test
    public void takesTheAddressOfATrackerInDfuModeFromItsDeviceInfo() {
        // in DFU mode it advertises its MAC in the 12 bytes of device-info service data: MAC,
        // product id, category, pairing, battery
        Radio.get().add(new Tracker("C0:11:22:33:44:56", 3) {
            @Override
            public List<ParcelUuid> getServiceUuids() {
                return Collections.singletonList(ParcelUuid.fromString(ServiceUUID.SERVICE_DFU));
            }

            @Override
            public Map<ParcelUuid, byte[]> getServiceData() {
                // The first six bytes give C0:11:22:33:44:55, which differs from the advertised
                // ...:56, so the assert below shows which one is used.
                return Collections.singletonMap(ParcelUuid.fromString(ServiceUUID.SERVER_DEVICE_INFO),
                        new byte[]{(byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55, 0, 3, 0, 1, 1, 0});
            }
        }).name = "DfuTarg";

        List<ScannedDevice> found = scan();

        assertEquals(1, found.size());
        assertTrue(found.get(0).isDfuModeService());
        // The address comes from the service data, not from the advertiser's own ...:56.
        assertEquals("C0:11:22:33:44:55", found.get(0).getAddress());
    }
}
