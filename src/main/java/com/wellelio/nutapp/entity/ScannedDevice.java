/*
 * Takes one BLE scan result as a snapshot: name, address, RSSI, the time it was seen, and fields
 * that BleUtil parses from the advertisement. The device name picks one of two parsing paths.
 * "nutale" reads the service data stored under SERVICE_NUTALE. Any other name reads manufacturer
 * data, pairing and battery from the advertisement, and, when the DFU service UUID is advertised,
 * an address taken from the advertisement. Identity rests only on the address, so a device seen
 * again compares equal. needAutoConnect combines the pairing status with a signal estimate derived
 * from the RSSI.
 */
package com.wellelio.nutapp.entity;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanRecord;

import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.ServiceUUID;
import com.wellelio.nutapp.util.RssiUtils;

import java.util.List;
import java.util.Map;

public class ScannedDevice {

    public static final int BATTERY_STATUS_FULL = 0x00;
    public static final int BATTERY_STATUS_MEDIUM = 0x01;
    public static final int BATTERY_STATUS_LOW = 0x02;
    public static final int BATTERY_STATUS_CRITICALLY_LOW = 0x03;
    /**
     * 0x80000000 is Integer.MIN_VALUE, outside the small battery and pairing codes, so it cannot
     * be mistaken for a real status.
     */
    public static final int DEVICE_STATUS_UNKNOWN = 0x80000000;

    public static final int PARING_STATUS_UNPAIR = 0;
    public static final int PARING_STATUS_PAIRED = 1;

    public String name;
    public String address;
    public int productId;
    private int rssi;
    public long updateTime;
    public int deviceCategory;
    public int batteryStatus;
    public int pairingStatus;
    /**
     * Only the non-"nutale" path sets this flag; otherwise it stays false.
     */
    private boolean isDfuModeService;
    public boolean isClicked;

    /**
     * With a null device only isClicked is set, and pairingStatus stays 0, which isUnpairStatus()
     * reads as unpaired; BLEService builds its bound devices this way and fills address, productId
     * and updateTime itself. An empty name leaves productId at 0 and both statuses unknown.
     */
    public ScannedDevice(ScanDevice device) {
        if (device != null) {
            ScanRecord scanRecord = device.getScanRecord();
            this.name = scanRecord != null ? scanRecord.getDeviceName() : "";
            this.address = device.getAddress();
            this.productId = 0;
            this.rssi = device.getRssi();
            updateTime = System.currentTimeMillis();
            // Both statuses start as unknown, so a path that finds no advertisement data leaves
            // them unknown. isUnpairStatus() reads unknown as not unpaired, which blocks
            // needAutoConnect().
            this.pairingStatus = DEVICE_STATUS_UNKNOWN;
            this.batteryStatus = DEVICE_STATUS_UNKNOWN;

            if (!TextUtils.isEmpty(this.name)) {
                switch (this.name) {
                    case "nutale":
                        Map<ParcelUuid, byte[]> uuidMap = null;
                        if (scanRecord != null) {
                            uuidMap = scanRecord.getServiceData();
                        }
                        // With a missing or empty service-data map, productId stays 0 and both
                        // statuses stay unknown.
                        if (uuidMap != null && !uuidMap.isEmpty()) {
                            ParcelUuid parcelUuid = ParcelUuid.fromString(ServiceUUID.SERVICE_NUTALE);
                            byte[] serviceData = uuidMap.get(parcelUuid);
                            this.productId = BleUtil.productIdFromServiceData(serviceData);
                            this.deviceCategory = BleUtil.deviceCategoryFromServiceData(serviceData);
                            this.pairingStatus = BleUtil.pairingStatusFromServiceData(serviceData);
                            this.batteryStatus = BleUtil.batteryStatusFromServiceData(serviceData);
                        }
                        break;
                    default:
                        SparseArray<byte[]> manufacturerData = null;
                        if (scanRecord != null) {
                            manufacturerData = scanRecord.getManufacturerSpecificData();
                        }
                        if (manufacturerData != null) {
                            this.productId = BleUtil.productIdFromManufacturerData(manufacturerData);
                        }

                        this.pairingStatus = BleUtil.parseAdvPairType(scanRecord);
                        // Battery is parsed only when a pairing status was found; otherwise
                        // batteryStatus stays unknown.
                        if (this.pairingStatus != DEVICE_STATUS_UNKNOWN) {
                            this.batteryStatus = BleUtil.parseAdvBatteryLevel(scanRecord);
                        }

                        List<ParcelUuid> uuids = null;
                        if(scanRecord != null) {
                            uuids = scanRecord.getServiceUuids();
                        }
                        ParcelUuid parcelUuid = ParcelUuid.fromString(ServiceUUID.SERVICE_DFU);
                        this.isDfuModeService = uuids != null && uuids.contains(parcelUuid);
                        // In DFU mode the address parsed from the advertisement replaces the
                        // scanner's address, and equals() and hashCode() then use that address.
                        if (this.isDfuModeService) {
                            this.address = BleUtil.parseAdvMacAddress(scanRecord);
                        }
                        break;
                }
            }
        }

        this.isClicked = false;
    }

    private boolean isDeviceName(String keyword) {
        return !TextUtils.isEmpty(this.name) && this.name.equals(keyword);
    }

    /**
     * Besides the names BleUtil accepts, any name starting with "DfuTarg" counts, so devices in
     * DFU mode are still listed.
     */
    public boolean isSupportedDeviceName() {
        return !TextUtils.isEmpty(this.name)
                && (BleUtil.isSupportedDeviceName(this.name) || this.name.startsWith("DfuTarg"));
    }

    public String getDeviceId() {
        return BleUtil.addressToDeviceId(this.address);
    }

    /**
     * The signal is strong when RssiUtils.calculateAccuracy(rssi) is 5.0 or less; rssi can be
     * changed by setRssi, so the result follows the latest value.
     */
    public boolean isSignalStrong() {
        return RssiUtils.calculateAccuracy(this.rssi) <= 5.0;
    }

    public boolean supportNutaleProtocol() {
        return isDeviceName("nutale");
    }

    /**
     * This is true only for a "nutale" device with battery code 3; other names give false even
     * when batteryStatus is 3.
     */
    public boolean isBatteryCriticallyLow() {
        return supportNutaleProtocol() && this.batteryStatus == BATTERY_STATUS_CRITICALLY_LOW;
    }

    public boolean needAutoConnect() {
        return isUnpairStatus() && isSignalStrong();
    }

    @Override
    public int hashCode() {
        return this.address != null ? this.address.hashCode() : 0;
    }

    /**
     * Two distinct objects are equal only when both addresses are non-empty and the same. Objects
     * with a null or empty address match only themselves, which stays consistent with hashCode().
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScannedDevice)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        final ScannedDevice other = (ScannedDevice) obj;
        return !TextUtils.isEmpty(other.address)
                && !TextUtils.isEmpty(this.address)
                && other.address.equals(this.address);
    }

    public String getAddress() {
        return this.address;
    }

    public int getRssi() {
        return this.rssi;
    }

    public boolean isDfuModeService() {
        return this.isDfuModeService;
    }

    /**
     * Only PARING_STATUS_UNPAIR (0) counts; PARING_STATUS_PAIRED and DEVICE_STATUS_UNKNOWN both
     * give false.
     */
    public boolean isUnpairStatus() {
        return this.pairingStatus == PARING_STATUS_UNPAIR;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
