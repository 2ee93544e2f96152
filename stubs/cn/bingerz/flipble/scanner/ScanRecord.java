package cn.bingerz.flipble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for FlipBLE's ScanRecord: the advertisement of one scan hit. Manufacturer data is keyed
 * by company id, service data by service UUID.
 */
public class ScanRecord {
    private final String mDeviceName;
    private final List<ParcelUuid> mServiceUuids;
    private final Map<ParcelUuid, byte[]> mServiceData;
    private final SparseArray<byte[]> mManufacturerSpecificData;

    public ScanRecord(String deviceName, List<ParcelUuid> serviceUuids,
                      Map<ParcelUuid, byte[]> serviceData, SparseArray<byte[]> manufacturerSpecificData) {
        mDeviceName = deviceName;
        mServiceUuids = serviceUuids;
        mServiceData = serviceData;
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return mServiceData;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }
}
