package cn.bingerz.flipble.central;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanFilterConfig;
import cn.bingerz.flipble.scanner.ScanRecord;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;
import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * Stand-in for FlipBLE's CentralManager (the library is not served): the phone's BLE central over
 * the in-memory radio of standin.ble. It scans the radio's trackers with the app's scan rules, keeps
 * one Peripheral an address, and links waiting connects to trackers that come into range. Scans and
 * connects need the BluetoothAdapter on (under Robolectric it starts off: the user turns it on).
 * Every callback arrives on the main looper.
 */
public class CentralManager implements Radio.Listener {
    private static final String TAG = "CentralManager";
    private static CentralManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Peripheral> mPeripherals = new HashMap<>();
    private boolean mLogEnabled;
    private int mMaxConnectCount = 7;
    private long mOperateTimeout = 10 * 1000L;
    private Scan mScan;

    public static synchronized CentralManager getInstance() {
        if (sInstance == null) {
            sInstance = new CentralManager();
        }
        return sInstance;
    }

    private CentralManager() {
        Radio.get().setListener(this);
    }

    /** The radio is in memory: there is nothing to set up. */
    public void init(Application application) {
    }

    public CentralManager enableLog(boolean enable) {
        mLogEnabled = enable;
        return this;
    }

    public CentralManager setMaxConnectCount(int maxConnectCount) {
        mMaxConnectCount = maxConnectCount;
        return this;
    }

    /** Also the time a direct connect waits for its device. */
    public CentralManager setOperateTimeout(long operateTimeout) {
        mOperateTimeout = operateTimeout;
        return this;
    }

    public int getMaxConnectCount() {
        return mMaxConnectCount;
    }

    public long getOperateTimeout() {
        return mOperateTimeout;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        return devices == null ? new HashSet<>() : devices;
    }

    /** The cached Peripheral of this address, made on first use. */
    public Peripheral retrievePeripheral(String address) {
        Peripheral peripheral = mPeripherals.get(address);
        if (peripheral == null) {
            peripheral = new Peripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            mPeripherals.put(address, peripheral);
        }
        return peripheral;
    }

    public boolean isConnected(String address) {
        Peripheral peripheral = mPeripherals.get(address);
        return peripheral != null && peripheral.isConnected();
    }

    public boolean isConnecting(String address) {
        Peripheral peripheral = mPeripherals.get(address);
        return peripheral != null && peripheral.isConnecting();
    }

    public boolean[] isBLEConnected(String[] addresses) {
        boolean[] connected = new boolean[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            connected[i] = isConnected(addresses[i]);
        }
        return connected;
    }

    public int getConnectedCount() {
        int count = 0;
        for (Peripheral peripheral : mPeripherals.values()) {
            if (peripheral.isConnected()) {
                count++;
            }
        }
        return count;
    }

    /** Drops every link, each reported as an active disconnect; waiting connects are cancelled. */
    public void disconnectAllDevice() {
        for (Peripheral peripheral : new ArrayList<>(mPeripherals.values())) {
            peripheral.disconnectAndReport();
        }
    }

    /** Stops scanning, drops every link without reports and empties the cache. */
    public void destroy() {
        stopScan();
        for (Peripheral peripheral : mPeripherals.values()) {
            peripheral.destroy();
        }
        mPeripherals.clear();
    }

    @Override
    public void onAdvertising(Tracker tracker) {
        Peripheral peripheral = mPeripherals.get(tracker.getAddress());
        if (peripheral != null) {
            peripheral.link(tracker);
        }
    }

    /**
     * Scans in rounds of the rule's duration; repeat runs a round every interval until stopScan.
     * A new scan replaces the running one.
     */
    public void startScan(boolean repeat, ScanRuleConfig config, ScanCallback callback) {
        stopScan();
        if (!isBluetoothEnabled()) {
            mHandler.post(() -> callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
            return;
        }
        log("Scan start " + config);
        mScan = new Scan(repeat, config, callback);
        mHandler.post(mScan);
    }

    /** Ends the scan; no further callback comes. */
    public void stopScan() {
        if (mScan != null) {
            log("Scan stop");
            mHandler.removeCallbacks(mScan);
            mScan = null;
        }
    }

    /** True while a round runs: from startScan until stopScan or the round's end (a repeating scan waits idle between rounds). */
    public boolean isScanning() {
        return mScan != null && !mScan.mWaiting;
    }

    private void log(String message) {
        if (mLogEnabled) {
            Log.d(TAG, message);
        }
    }

    /** How often the radio listens in a scan mode. */
    private static long listenPeriod(int scanMode) {
        switch (scanMode) {
            case ScanSettings.SCAN_MODE_LOW_LATENCY:
                return 100;
            case ScanSettings.SCAN_MODE_BALANCED:
                return 1000;
            default:
                return 5000;
        }
    }

    private static boolean matches(List<ScanFilterConfig> filters, ScanRecord record) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilterConfig filter : filters) {
            String name = filter.getDeviceName();
            if (name != null && (record.getDeviceName() == null || !record.getDeviceName().startsWith(name))) {
                continue;
            }
            if (filter.getServiceUUID() != null) {
                ParcelUuid uuid = ParcelUuid.fromString(filter.getServiceUUID());
                if (!record.getServiceUuids().contains(uuid) && !record.getServiceData().containsKey(uuid)) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    /** One scan: each run listens once, and starts or ends a round when it is due. */
    private class Scan implements Runnable {
        private final boolean mRepeat;
        private final ScanRuleConfig mConfig;
        private final ScanCallback mCallback;
        private final List<ScanDevice> mFound = new ArrayList<>();
        private final Set<String> mFoundAddresses = new HashSet<>();
        private long mRoundEnd = -1;
        private boolean mWaiting;

        Scan(boolean repeat, ScanRuleConfig config, ScanCallback callback) {
            mRepeat = repeat;
            mConfig = config;
            mCallback = callback;
        }

        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            mWaiting = false;
            if (mRoundEnd < 0) {
                mFound.clear();
                mFoundAddresses.clear();
                mRoundEnd = now + mConfig.getScanDuration();
                mCallback.onScanStarted();
            }
            for (Tracker tracker : Radio.get().getTrackers()) {
                ScanRecord record = new ScanRecord(tracker.name, tracker.getServiceUuids(),
                        tracker.getServiceData(), tracker.getManufacturerData());
                if (mScan != this || !tracker.isAdvertising() || mFoundAddresses.contains(tracker.getAddress())
                        || !matches(mConfig.getScanFilterConfigs(), record)) {
                    continue;
                }
                ScanDevice device = new ScanDevice(
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tracker.getAddress()), tracker.rssi, record);
                mFoundAddresses.add(tracker.getAddress());
                mFound.add(device);
                mCallback.onScanning(device);
            }
            if (mScan != this) {
                return;
            }
            long duration = mConfig.getScanDuration();
            if (duration > 0 && now >= mRoundEnd) {
                mRoundEnd = -1;
                if (!mRepeat) {
                    mScan = null;
                }
                mCallback.onScanFinished(Collections.unmodifiableList(new ArrayList<>(mFound)));
                if (mScan == this) {
                    mWaiting = true;
                    mHandler.postDelayed(this, mConfig.getScanInterval());
                }
                return;
            }
            long next = listenPeriod(mConfig.getScanMode());
            mHandler.postDelayed(this, duration > 0 ? Math.min(next, mRoundEnd - now) : next);
        }
    }
}
