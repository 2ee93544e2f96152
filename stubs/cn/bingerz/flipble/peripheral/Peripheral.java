package cn.bingerz.flipble.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.exception.BLEException;
import cn.bingerz.flipble.exception.ConnectException;
import cn.bingerz.flipble.peripheral.callback.ConnectStateCallback;
import cn.bingerz.flipble.peripheral.callback.IndicateCallback;
import cn.bingerz.flipble.peripheral.callback.NotifyCallback;
import cn.bingerz.flipble.peripheral.callback.ReadCallback;
import cn.bingerz.flipble.peripheral.callback.RssiCallback;
import cn.bingerz.flipble.peripheral.callback.WriteCallback;
import cn.bingerz.flipble.peripheral.command.Command;
import cn.bingerz.flipble.utils.BluetoothGattCompat;
import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * Stand-in for FlipBLE's Peripheral (the library is not served): one remote device, reached over
 * the in-memory radio of standin.ble. A connect links to the tracker once it is in range (a direct
 * connect fails after the central's operate timeout, an auto-connect waits), discovers its services
 * and reports success after the setDelayNotifyConnectEventTime delay. GATT commands run one at a
 * time, lower priority values first. Every callback arrives on the main looper.
 */
public class Peripheral implements Tracker.Link {
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /** The status a lost link is reported with, the link supervision timeout. */
    private static final int STATUS_LINK_LOST = 8;
    private static final int RSSI_FILTER_SIZE = 5;

    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mName;
    private int mState = STATE_DISCONNECTED;
    private boolean mConnectReported;
    private long mDelayNotifyConnectEventTime;
    private ConnectStateCallback mConnectStateCallback;
    private Tracker mTracker;
    private BluetoothGattCompat mBluetoothGattCompat;
    private final List<Command> mCommands = new ArrayList<>();
    private final Map<UUID, NotifyCallback> mNotifyCallbacks = new HashMap<>();
    private final Map<UUID, IndicateCallback> mIndicateCallbacks = new HashMap<>();
    private final Map<UUID, ReadCallback> mReadCallbacks = new HashMap<>();
    private final Map<UUID, WriteCallback> mWriteCallbacks = new HashMap<>();
    private final LinkedList<Integer> mRssiHistory = new LinkedList<>();

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_CONNECTING) {
                mState = STATE_DISCONNECTED;
                mConnectStateCallback.onConnectFail(
                        new ConnectException(BluetoothGatt.GATT_CONNECTION_TIMEOUT, "Connect timeout"));
            }
        }
    };

    public Peripheral(BluetoothDevice device) {
        mDevice = device;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    /** The name the device gave when the link came up, else the system's. */
    public String getName() {
        return mName != null ? mName : mDevice.getName();
    }

    /** Null while there is no link. */
    public BluetoothGattCompat getBluetoothGattCompat() {
        return mBluetoothGattCompat;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    /** True from connect until the link is up, also while an auto-connect waits. */
    public boolean isConnecting() {
        return mState == STATE_CONNECTING;
    }

    public void setDelayNotifyConnectEventTime(long delayMillis) {
        mDelayNotifyConnectEventTime = delayMillis;
    }

    /**
     * Starts a connection; false (and onConnectFail) while Bluetooth is off or the central's
     * connection cap is reached, false when already connected. A new call while connecting
     * replaces the attempt.
     */
    public boolean connect(boolean autoConnect, ConnectStateCallback callback) {
        if (mState == STATE_CONNECTED) {
            return false;
        }
        CentralManager central = CentralManager.getInstance();
        if (!central.isBluetoothEnabled() || central.getConnectedCount() >= central.getMaxConnectCount()) {
            mHandler.post(() -> callback.onConnectFail(
                    new ConnectException(BluetoothGatt.GATT_FAILURE, "Bluetooth off or too many connections")));
            return false;
        }
        mHandler.removeCallbacks(mConnectTimeout);
        mState = STATE_CONNECTING;
        mConnectStateCallback = callback;
        mHandler.post(callback::onStartConnect);
        if (!autoConnect) {
            mHandler.postDelayed(mConnectTimeout, central.getOperateTimeout());
        }
        mHandler.post(() -> {
            Tracker tracker = Radio.get().find(getAddress());
            if (tracker != null) {
                link(tracker);
            }
        });
        return true;
    }

    /**
     * Brings the link up when a connect waits for this tracker; the central calls it when the
     * tracker starts advertising.
     */
    public void link(Tracker tracker) {
        if (mState != STATE_CONNECTING || !tracker.connect(this)) {
            return;
        }
        mHandler.removeCallbacks(mConnectTimeout);
        mState = STATE_CONNECTED;
        mTracker = tracker;
        mName = tracker.name;
        BluetoothGattCompat gatt = new BluetoothGattCompat(tracker);
        // Discovery finishes right here, so the services are in place before onConnectSuccess is
        // posted. On Android, BluetoothGatt.discoverServices only starts a discovery that ends
        // later in onServicesDiscovered.
        gatt.discoverServices();
        mBluetoothGattCompat = gatt;
        ConnectStateCallback callback = mConnectStateCallback;
        mHandler.postDelayed(() -> {
            if (mBluetoothGattCompat == gatt) {
                mConnectReported = true;
                callback.onConnectSuccess(this, BluetoothGatt.GATT_SUCCESS);
            }
        }, mDelayNotifyConnectEventTime);
    }

    /** Ends the link or the connect attempt; nothing is reported. */
    public void disconnect() {
        if (mTracker != null) {
            mTracker.disconnect();
        }
        close();
    }

    /** Ends a link this phone drops (CentralManager.disconnectAllDevice), reporting it as active. */
    public void disconnectAndReport() {
        ConnectStateCallback callback = mConnectStateCallback;
        boolean reported = mConnectReported;
        disconnect();
        if (reported) {
            mHandler.post(() -> callback.onDisConnected(true, getAddress(), BluetoothGatt.GATT_SUCCESS));
        }
    }

    public void destroy() {
        disconnect();
        mConnectStateCallback = null;
        mRssiHistory.clear();
    }

    @Override
    public void onLinkLost() {
        ConnectStateCallback callback = mConnectStateCallback;
        boolean reported = mConnectReported;
        close();
        if (reported) {
            mHandler.post(() -> callback.onDisConnected(false, getAddress(), STATUS_LINK_LOST));
        } else {
            mHandler.post(() -> callback.onConnectFail(new ConnectException(STATUS_LINK_LOST, "Link lost")));
        }
    }

    @Override
    public void onNotify(UUID charact, byte[] value) {
        byte[] data = value.clone();
        mHandler.post(() -> {
            NotifyCallback notifyCallback = mNotifyCallbacks.get(charact);
            if (notifyCallback != null) {
                notifyCallback.onCharacteristicChanged(data);
            }
            IndicateCallback indicateCallback = mIndicateCallbacks.get(charact);
            if (indicateCallback != null) {
                indicateCallback.onCharacteristicChanged(data);
            }
        });
    }

    /** Subscriptions end with the link and queued commands fail; sent commands still answer. */
    private void close() {
        mHandler.removeCallbacks(mConnectTimeout);
        mState = STATE_DISCONNECTED;
        mConnectReported = false;
        mTracker = null;
        mBluetoothGattCompat = null;
        mNotifyCallbacks.clear();
        mIndicateCallbacks.clear();
        List<Command> pending = new ArrayList<>(mCommands);
        mCommands.clear();
        for (Command command : pending) {
            fail(command, new BLEException(BLEException.CODE_NOT_CONNECTED, "Disconnected"));
        }
    }

    /**
     * These three priority requests send nothing to the device and only report whether a link is
     * up, unlike Android's BluetoothGatt.requestConnectionPriority, which asks the remote device
     * for a new connection interval.
     */
    public boolean requestConnectionPriorityHigh() {
        return isConnected();
    }

    public boolean requestConnectionPriorityBalanced() {
        return isConnected();
    }

    public boolean requestConnectionPriorityLow() {
        return isConnected();
    }

    public boolean isContainService(String serviceUUID) {
        return getService(serviceUUID) != null;
    }

    public boolean isContainCharact(String serviceUUID, String charactUUID) {
        return getCharacteristic(serviceUUID, charactUUID) != null;
    }

    public boolean isContainProperty(String serviceUUID, String charactUUID, int property) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, charactUUID);
        return characteristic != null && (characteristic.getProperties() & property) != 0;
    }

    private BluetoothGattService getService(String serviceUUID) {
        UUID uuid = toUuid(serviceUUID);
        if (mBluetoothGattCompat == null || uuid == null) {
            return null;
        }
        for (BluetoothGattService service : mBluetoothGattCompat.getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String charactUUID) {
        BluetoothGattService service = getService(serviceUUID);
        UUID uuid = toUuid(charactUUID);
        return service == null || uuid == null ? null : service.getCharacteristic(uuid);
    }

    private static UUID toUuid(String uuid) {
        try {
            return uuid == null ? null : UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The mean of the last few raw readings. */
    public int getFilterRssi(int rawRssi) {
        mRssiHistory.add(rawRssi);
        if (mRssiHistory.size() > RSSI_FILTER_SIZE) {
            mRssiHistory.removeFirst();
        }
        int sum = 0;
        for (int rssi : mRssiHistory) {
            sum += rssi;
        }
        return sum / mRssiHistory.size();
    }

    public Command createReadRssi(int priority, RssiCallback callback) {
        return new Command(Command.TYPE_RSSI, priority, null, null, null, false, callback);
    }

    public Command createNotify(int priority, String serviceUUID, String charactUUID, boolean enable,
                                NotifyCallback callback) {
        return new Command(Command.TYPE_NOTIFY, priority, serviceUUID, charactUUID, null, enable, callback);
    }

    public Command createIndicate(int priority, String serviceUUID, String charactUUID, boolean enable,
                                  IndicateCallback callback) {
        return new Command(Command.TYPE_INDICATE, priority, serviceUUID, charactUUID, null, enable, callback);
    }

    public Command createRead(int priority, String serviceUUID, String charactUUID, ReadCallback callback) {
        return new Command(Command.TYPE_READ, priority, serviceUUID, charactUUID, null, false, callback);
    }

    public Command createWrite(int priority, String serviceUUID, String charactUUID, byte[] value,
                               WriteCallback callback) {
        return new Command(Command.TYPE_WRITE, priority, serviceUUID, charactUUID,
                value == null ? new byte[0] : value.clone(), false, callback);
    }

    public void readRssi(Command command) {
        queue(command);
    }

    public void notify(Command command) {
        queue(command);
    }

    public void indicate(Command command) {
        queue(command);
    }

    public void read(Command command) {
        queue(command);
    }

    public void write(Command command) {
        queue(command);
    }

    public void removeNotifyCallback(String charactUUID) {
        mNotifyCallbacks.remove(toUuid(charactUUID));
    }

    public void removeIndicateCallback(String charactUUID) {
        mIndicateCallbacks.remove(toUuid(charactUUID));
    }

    public void removeReadCallback(String charactUUID) {
        mReadCallbacks.remove(toUuid(charactUUID));
    }

    public void removeWriteCallback(String charactUUID) {
        mWriteCallbacks.remove(toUuid(charactUUID));
    }

    private void queue(Command command) {
        if (command != null) {
            mHandler.post(() -> {
                mCommands.add(command);
                mHandler.post(this::runNext);
            });
        }
    }

    /** Sends the most urgent queued command to the device and posts its result. */
    private void runNext() {
        if (mCommands.isEmpty()) {
            return;
        }
        Command command = mCommands.get(0);
        for (Command queued : mCommands) {
            if (queued.priority < command.priority) {
                command = queued;
            }
        }
        mCommands.remove(command);
        Tracker tracker = mTracker;
        if (tracker == null) {
            fail(command, new BLEException(BLEException.CODE_NOT_CONNECTED, "Not connected"));
            return;
        }
        if (command.type == Command.TYPE_RSSI) {
            RssiCallback rssiCallback = (RssiCallback) command.callback;
            // The tracker's current value is read directly, with nothing sent over the air, unlike
            // Android's BluetoothGatt.readRemoteRssi, which answers later in onReadRemoteRssi.
            int rssi = tracker.rssi;
            mHandler.post(() -> rssiCallback.onRssiSuccess(rssi));
            return;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(command.serviceUUID, command.charactUUID);
        if (characteristic == null) {
            fail(command, new BLEException(BLEException.CODE_NOT_FOUND, "Characteristic not found"));
            return;
        }
        if ((characteristic.getProperties() & requiredProperty(command.type)) == 0) {
            fail(command, new BLEException(BLEException.CODE_NOT_SUPPORTED, "Property not supported"));
            return;
        }
        UUID uuid = characteristic.getUuid();
        switch (command.type) {
            case Command.TYPE_NOTIFY:
                NotifyCallback notifyCallback = (NotifyCallback) command.callback;
                mNotifyCallbacks.put(uuid, notifyCallback);
                // Success is posted as soon as the command runs, before the tracker is told. On
                // Android, enabling notifications means writing the client configuration
                // descriptor, which is only confirmed in onDescriptorWrite.
                mHandler.post(notifyCallback::onNotifySuccess);
                tracker.setNotify(uuid, command.enable);
                break;
            case Command.TYPE_INDICATE:
                IndicateCallback indicateCallback = (IndicateCallback) command.callback;
                mIndicateCallbacks.put(uuid, indicateCallback);
                mHandler.post(indicateCallback::onIndicateSuccess);
                tracker.setNotify(uuid, command.enable);
                break;
            case Command.TYPE_READ:
                mReadCallbacks.put(uuid, (ReadCallback) command.callback);
                byte[] value = tracker.read(uuid);
                mHandler.post(() -> {
                    ReadCallback readCallback = mReadCallbacks.get(uuid);
                    if (readCallback != null) {
                        readCallback.onReadSuccess(value);
                    }
                });
                break;
            default:
                mWriteCallbacks.put(uuid, (WriteCallback) command.callback);
                // Success is posted before the value reaches the tracker and without any reply
                // from the device. On Android, a characteristic write is confirmed in
                // onCharacteristicWrite.
                mHandler.post(() -> {
                    WriteCallback writeCallback = mWriteCallbacks.get(uuid);
                    if (writeCallback != null) {
                        writeCallback.onWriteSuccess();
                    }
                });
                tracker.write(uuid, command.value);
                break;
        }
    }

    private static int requiredProperty(int type) {
        switch (type) {
            case Command.TYPE_NOTIFY:
                return BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            case Command.TYPE_INDICATE:
                return BluetoothGattCharacteristic.PROPERTY_INDICATE;
            case Command.TYPE_READ:
                return BluetoothGattCharacteristic.PROPERTY_READ;
            default:
                return BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        }
    }

    private void fail(Command command, BLEException exception) {
        mHandler.post(() -> {
            switch (command.type) {
                case Command.TYPE_RSSI:
                    ((RssiCallback) command.callback).onRssiFailure(exception);
                    break;
                case Command.TYPE_NOTIFY:
                    ((NotifyCallback) command.callback).onNotifyFailure(exception);
                    break;
                case Command.TYPE_INDICATE:
                    ((IndicateCallback) command.callback).onIndicateFailure(exception);
                    break;
                case Command.TYPE_READ:
                    ((ReadCallback) command.callback).onReadFailure(exception);
                    break;
                default:
                    ((WriteCallback) command.callback).onWriteFailure(exception);
                    break;
            }
        });
    }
}
