/*
 * Abstract base for a per-device Bluetooth LE controller that wraps a flipble Peripheral;
 * subclasses supply connecting, pairing, alerts, reads of battery and version data, and teardown.
 * The base turns notify, indicate, read and write BLECommand objects into library Commands with a
 * caller-chosen priority, queues them on the peripheral, logs each outcome and reports 0 for
 * success or the exception code for failure to the caller's callback. Read and write callbacks are
 * removed after their one result, while notify and indicate callbacks stay until removed by
 * characteristic UUID. Most methods go through getPeripheral, so a peripheral must be set before
 * use. Timestamps, RSSI, OAuth type and pairing status are plain state that callers and the age
 * checks share.
 */
package com.wellelio.nutapp.ble.controller;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.exception.BLEException;
import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.callback.IndicateCallback;
import cn.bingerz.flipble.peripheral.callback.NotifyCallback;
import cn.bingerz.flipble.peripheral.callback.ReadCallback;
import cn.bingerz.flipble.peripheral.callback.RssiCallback;
import cn.bingerz.flipble.peripheral.callback.WriteCallback;
import cn.bingerz.flipble.peripheral.command.Command;
import cn.bingerz.flipble.utils.BluetoothGattCompat;

import com.wellelio.nutapp.ble.BleLog;
import com.wellelio.nutapp.ble.controller.callback.DeviceCallback;
import com.wellelio.nutapp.ble.controller.callback.DeviceResultCallback;
import com.wellelio.nutapp.ble.controller.command.BLECommand;
import com.wellelio.nutapp.ble.controller.command.IndicateCmdCallback;
import com.wellelio.nutapp.ble.controller.command.IndicateCommand;
import com.wellelio.nutapp.ble.controller.command.NotifyCmdCallback;
import com.wellelio.nutapp.ble.controller.command.NotifyCommand;
import com.wellelio.nutapp.ble.controller.command.ReadCmdCallback;
import com.wellelio.nutapp.ble.controller.command.ReadCommand;
import com.wellelio.nutapp.ble.controller.command.WriteCmdCallback;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;
import com.wellelio.nutapp.entity.ScannedDevice;

import java.util.List;

import timber.log.Timber;

public abstract class DeviceController {
    /**
     * Values for postedAlertType; this public field is only initialised in this class and is read
     * and written from outside.
     */
    public static final int POSTED_ALERT_NONE = 0;
    public static final int POSTED_ALERT_CONNECT = 1;
    public static final int POSTED_ALERT_DISCONNECT = 2;

    /**
     * Values for deviceAlertState, which is likewise only initialised here.
     */
    public static final int DEVICE_ALERT_NONE = 0;
    public static final int DEVICE_ALERT_ON = 1;
    public static final int DEVICE_ALERT_OFF = 2;

    public int postedAlertType = POSTED_ALERT_NONE;
    public int deviceAlertState = DEVICE_ALERT_NONE;

    /**
     * Values for mOAuthType: DEFAULT and DUAL_APP make supportNutProtocol true, PASSWORD makes
     * supportNutLegacyProtocol true, and any other value makes both false.
     */
    public static final int OAUTH_TYPE_DEFAULT = 0x00;
    public static final int OAUTH_TYPE_PASSWORD = 0x01;
    public static final int OAUTH_TYPE_DUAL_APP = 0x02;

    //延时通知连接消息时间, 单位毫秒
    protected static final long DEFAULT_DELAY_NOTIFY_CONNECT_EVENT = 1000;

    protected int mProductId;
    protected int mOAuthType;
    /**
     * Compared against ScannedDevice pairing constants in isContainAdvPairStatus.
     */
    protected int mPairingStatus;

    /**
     * Epoch-millisecond timestamps. While one is still zero, its age check measures from 1970, so
     * isNearbyDevice and isActiveDisconnectDevice return false and isSafetyPeriodWithReadBattery
     * returns true.
     */
    private long mDetectedTime;
    private long mConnectedTime;
    private long mDisconnectTime;

    private int mDelayAlarmTime;

    protected String mDeviceName;
    protected boolean isAutoConnect;
    protected boolean isPairingStatusIssue;

    /**
     * Created lazily by submitDelayTask and bound to the main looper, so every delayed task runs
     * on the main thread.
     */
    private Handler mHandler;

    /**
     * Optional log sink; each use is null-checked, so its log lines are skipped when it is unset.
     */
    private BleLog mBleLog;

    /**
     * Set by setRSSI and refreshConnectionState; readDeviceRssi does not store here and only
     * reports through mDeviceCallback.
     */
    private int mRSSI;

    //当前连接 Peripheral
    protected Peripheral peripheral;

    /**
     * May be null; every call through it is guarded.
     */
    protected DeviceCallback mDeviceCallback;

    /**
     * The peripheral is not checked here; a null one is accepted, but getPeripheral and everything
     * built on it throw until setPeripheral supplies one.
     */
    public DeviceController(Peripheral peripheral, DeviceCallback connectCallback) {
        this.peripheral = peripheral;
        mDeviceCallback = connectCallback;
    }

    /**
     * Throws instead of returning a flag, so a missing peripheral surfaces as an
     * IllegalArgumentException at the first call that needs it.
     */
    protected void checkPeripheral(Peripheral peripheral) {
        if (peripheral == null) {
            throw new IllegalArgumentException("Invalid peripheral.");
        }
    }

    public Peripheral getPeripheral() {
        checkPeripheral(peripheral);
        return peripheral;
    }

    public abstract boolean connectDevice(boolean autoPair);

    public abstract void disconnectDevice(int disconnectType);

    public abstract boolean authDevice();

    public abstract boolean pairDevice(DeviceResultCallback resultCallback);

    public abstract boolean removeDevice(DeviceResultCallback resultCallback);

    public abstract boolean execFindDevice(boolean isFind, DeviceResultCallback resultCallback);

    public abstract boolean execDeviceAlert(boolean isAlert, DeviceResultCallback resultCallback);

    public abstract boolean execEntryDFUMode(DeviceResultCallback resultCallback);

    public abstract void shutdownDevice(DeviceResultCallback resultCallback);

    /**
     * This class keeps no reference to the posted task, so it offers no way to cancel it; the task
     * runs on the main thread after delayMillis.
     */
    protected void submitDelayTask(Runnable task, long delayMillis) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.postDelayed(task, delayMillis);
    }

    /**
     * Logs only when the log, the command and the exception are all present; UUIDs are shortened
     * by extractUUID, so a battery-level characteristic appears as 2a19 or 2A19, depending on the
     * case of the stored string.
     */
    private void logCommandError(String prefixAction, BLECommand command, BLEException bleException) {
        if (mBleLog != null && command != null && bleException != null) {
            String serviceUUID = ServiceUUID.extractUUID(command.serviceUUID);
            String charactUUID = ServiceUUID.extractUUID(command.charactUUID);
            mBleLog.e("%s<%s> S:%s C:%s error=%s<%s>", prefixAction, getAddress(), serviceUUID, charactUUID, bleException.getMessage(), bleException.getCode());
        }
    }

    /**
     * Throws through getPeripheral when no peripheral is set; the create*Cmd methods and the
     * connection queries depend on this.
     */
    public String getAddress() {
        return getPeripheral().getAddress();
    }

    public boolean supportNutProtocol() {
        return isDefaultOAuth() || isDualAppOAuth();
    }

    public boolean supportNutLegacyProtocol() {
        return isPasswordOAuth();
    }

    /**
     * Caches the peripheral's name the first time the stored name is null or empty; later calls
     * return the cached value, even after setPeripheral, until setDeviceName changes it.
     */
    public String getDeviceName() {
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = peripheral.getName();
        }
        return mDeviceName;
    }

    /**
     * Uses the detected time, inclusive at 180,000 ms: detected at 1,000,000 and now 1,150,000
     * gives 150,000, which is true; now 1,200,000 gives 200,000, which is false.
     */
    public boolean isNearbyDevice() {
        //连接时间 < 3分钟， 即为最近连接
        return (System.currentTimeMillis() - mDetectedTime) <= (3 * 60 * 1000);
    }

    /**
     * True only once more than 120,000 ms have passed since mConnectedTime; an age of exactly
     * 120,000 gives false.
     */
    public boolean isSafetyPeriodWithReadBattery() {
        return (System.currentTimeMillis() - mConnectedTime) > (2 * 60 * 1000);
    }

    /**
     * Window is 1,800,000 ms inclusive, measured from mDisconnectTime.
     */
    public boolean isActiveDisconnectDevice() {
        //断开时间 < 30分钟， 即为最近连接
        return (System.currentTimeMillis() - mDisconnectTime) <= (30 * 60 * 1000);
    }

    /**
     * Each create*Cmd method stamps the current address into the new command, so the command stays
     * tied to this device even if the peripheral is later replaced; an empty address throws.
     */
    public NotifyCommand createNotifyCmd(int id, String serviceUUID, String charactUUID) {
        if (BLECommand.isEmpty(getAddress())) {
            throw new IllegalArgumentException("Create notify command exception, device is null.");
        }
        return new NotifyCommand(id, getAddress(), serviceUUID, charactUUID);
    }

    public IndicateCommand createIndicateCmd(int id, String serviceUUID, String charactUUID) {
        if (BLECommand.isEmpty(getAddress())) {
            throw new IllegalArgumentException("Create indicate command exception, device is null.");
        }
        return new IndicateCommand(id, getAddress(), serviceUUID, charactUUID);
    }

    public ReadCommand createReadCmd(int id, String serviceUUID, String charactUUID) {
        if (BLECommand.isEmpty(getAddress())) {
            throw new IllegalArgumentException("Create read command exception, device is null.");
        }
        return new ReadCommand(id, getAddress(), serviceUUID, charactUUID);
    }

    public WriteCommand createWriteCmd(int id, String serviceUUID, String charactUUID, byte[] value) {
        if (BLECommand.isEmpty(getAddress())) {
            throw new IllegalArgumentException("Create write command exception, device is null.");
        }
        return new WriteCommand(id, getAddress(), serviceUUID, charactUUID, value);
    }

    /**
     * Asks the shared CentralManager singleton by address rather than asking the peripheral.
     */
    public boolean isConnecting() {
        return CentralManager.getInstance().isConnecting(getAddress());
    }

    public boolean isConnected() {
        return CentralManager.getInstance().isConnected(getAddress());
    }

    /**
     * Returns false when the peripheral has no GATT object, otherwise whatever discoverServices
     * returns.
     */
    public boolean retryDiscoverService() {
        Timber.i("RetryDiscoverService device=%s", getAddress());
        BluetoothGattCompat bluetoothGattCompat = getPeripheral().getBluetoothGattCompat();
        return null != bluetoothGattCompat && bluetoothGattCompat.discoverServices();
    }

    public boolean requestConnectionPriorityHigh() {
        return getPeripheral().requestConnectionPriorityHigh();
    }

    public boolean requestConnectionPriorityBalanced() {
        return getPeripheral().requestConnectionPriorityBalanced();
    }

    public boolean requestConnectionPriorityLow() {
        return getPeripheral().requestConnectionPriorityLow();
    }

    public boolean isContainCharact(String serviceUUID, String characteristicUUID) {
        return getPeripheral().isContainCharact(serviceUUID, characteristicUUID);
    }

    public boolean isContainProperty(String serviceUUID, String characteristicUUID, int characteristicProperty) {
        return getPeripheral().isContainProperty(serviceUUID, characteristicUUID, characteristicProperty);
    }

    /**
     * The XOR is true only when the reported state and CentralManager disagree. If the report says
     * connected but the manager does not, it seeds RSSI -65 and stamps the detected and connected
     * times with now, which makes isNearbyDevice true and isSafetyPeriodWithReadBattery false for
     * the next two minutes. If the report says disconnected but the manager says connected, it
     * sends onDisconnected with 0. Agreement does nothing.
     */
    public void refreshConnectionState(boolean bleConnectState) {
        boolean connected = isConnected();
        if (bleConnectState ^ connected) {
            Timber.i("refresh connect state: %s",
                    String.format("R:%s V:%s", bleConnectState, connected)
            );
            if (bleConnectState) {
                setRSSI(-65);
                setDetectedTime(System.currentTimeMillis());
                setConnectedTime(System.currentTimeMillis());
            } else {
                if (null != mDeviceCallback) {
                    mDeviceCallback.onDisconnected(getAddress(), 0);
                }
            }
        }
    }

    /**
     * The lock covers only building and queuing the command; results arrive later in the
     * callbacks. On failure it reports RSSI 0 with status 257, and on success it reports the value
     * passed through getFilterRssi with status 0.
     */
    public synchronized void readDeviceRssi() {
        Command readRssiCmd = getPeripheral().createReadRssi(2, new RssiCallback() {
            @Override
            public void onRssiFailure(BLEException exception) {
                Timber.i("Read Device Rssi failed.");
                if (null != mDeviceCallback) {
                    mDeviceCallback.onDeviceRSSI(getAddress(), 0, 257);
                }
            }

            @Override
            public void onRssiSuccess(int rssi) {
                if (null != mDeviceCallback) {
                    mDeviceCallback.onDeviceRSSI(getAddress(), getPeripheral().getFilterRssi(rssi), 0);
                }
            }
        });
        getPeripheral().readRssi(readRssiCmd);
    }

    /**
     * Log, wrap with the given priority, then queue; the same steps are used by the indicate, read
     * and write methods. The notify callback stays registered, so onCharacteristicChanged can fire
     * many times until removeNotifyCmdCallback is called with the same characteristic UUID.
     */
    public void executeNotifyCmd(NotifyCommand command, int priority, NotifyCmdCallback callback) {
        if (command == null) {
            throw new IllegalArgumentException("BLECommand is null.");
        }
        Timber.i("\nNotify Execute= %s", command);
        Command notifyCmd = command.createCommand(getPeripheral(), priority, new NotifyCallback() {
            @Override
            public void onNotifySuccess() {
                printCommandResult(command, 0);
                if (null != callback) {
                    callback.onResult(command, 0);
                }
            }

            @Override
            public void onNotifyFailure(BLEException exception) {
                Timber.e("Notify Command exception, error=%s", exception);
                logCommandError("NotifyError", command, exception);
                // The same exception code goes to the log and to the caller, so callers can treat
                // any nonzero result as failure.
                printCommandResult(command, exception.getCode());
                if (null != callback) {
                    callback.onResult(command, exception.getCode());
                }
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Each change overwrites notifyValue before the callback runs, so the command
                // always holds the latest payload.
                command.notifyValue = data;
                Timber.i("\nNotify Command Changed= %s", command);
                if (null != callback) {
                    callback.onChanged(command, data);
                }
            }
        });
        getPeripheral().notify(notifyCmd);
    }

    public void removeNotifyCmdCallback(String charactUUID) {
        getPeripheral().removeNotifyCallback(charactUUID);
    }

    /**
     * Mirrors executeNotifyCmd for indications: payloads land in indicateValue, and the callback
     * stays until removeIndicateCmdCallback.
     */
    public void executeIndicateCmd(IndicateCommand command, int priority, IndicateCmdCallback callback) {
        if (command == null) {
            throw new IllegalArgumentException("BLECommand is null.");
        }
        Timber.i("\nIndicate Execute= %s", command);
        Command indicateCmd = command.createCommand(getPeripheral(), priority, new IndicateCallback() {
            @Override
            public void onIndicateSuccess() {
                printCommandResult(command, 0);
                if (null != callback) {
                    callback.onResult(command, 0);
                }
            }

            @Override
            public void onIndicateFailure(BLEException exception) {
                Timber.e("Indicate Command exception, error=%s", exception);
                logCommandError("IndicateError", command, exception);
                printCommandResult(command, exception.getCode());
                if (null != callback) {
                    callback.onResult(command, exception.getCode());
                }
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                command.indicateValue = data;
                Timber.i("\nIndicate Command Changed= %s", command);
                if (null != callback) {
                    callback.onChanged(command, data);
                }
            }
        });
        getPeripheral().indicate(indicateCmd);
    }

    public void removeIndicateCmdCallback(String charactUUID) {
        getPeripheral().removeIndicateCallback(charactUUID);
    }

    /**
     * One-shot: after either result the read callback for this characteristic UUID is removed, so
     * each further read needs a new executeReadCmd.
     */
    public void executeReadCmd(ReadCommand command, int priority, ReadCmdCallback callback) {
        if (command == null) {
            throw new IllegalArgumentException("ReadCommand is null.");
        }
        Timber.i("\nRead Execute= %s", command);
        Command readCmd = command.createCommand(getPeripheral(), priority, new ReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // Stored before onResult so the callback can take the data from the command
                // itself.
                command.readValue = data;
                printCommandResult(command, 0);
                if (null != callback) {
                    callback.onResult(command, 0);
                }
                // Removal happens after the caller's callback has run, so the callback still runs
                // while the registration exists.
                removeReadCmdCallback(command.charactUUID);
            }

            @Override
            public void onReadFailure(BLEException exception) {
                Timber.e("Read Command exception, error=%s", exception);
                logCommandError("ReadError", command, exception);
                printCommandResult(command, exception.getCode());
                if (null != callback) {
                    callback.onResult(command, exception.getCode());
                }
                removeReadCmdCallback(command.charactUUID);
            }
        });
        getPeripheral().read(readCmd);
    }

    public void removeReadCmdCallback(String charactUUID) {
        getPeripheral().removeReadCallback(charactUUID);
    }

    /**
     * One-shot like executeReadCmd; the bytes written are the ones given to createWriteCmd.
     */
    public void executeWriteCmd(WriteCommand command, int priority, WriteCmdCallback callback) {
        if (command == null) {
            throw new IllegalArgumentException("WriteCommand is null.");
        }
        Timber.i("\nWrite Execute= %s", command);
        Command writeCmd = command.createCommand(getPeripheral(), priority, new WriteCallback() {
            @Override
            public void onWriteSuccess() {
                printCommandResult(command, 0);
                if (null != callback) {
                    callback.onResult(command, 0);
                }
                removeWriteCmdCallback(command.charactUUID);
            }

            @Override
            public void onWriteFailure(BLEException exception) {
                Timber.e("Write Command exception, error=%s", exception);
                logCommandError("WriteError", command, exception);
                printCommandResult(command, exception.getCode());
                if (null != callback) {
                    callback.onResult(command, exception.getCode());
                }
                removeWriteCmdCallback(command.charactUUID);
            }
        });
        getPeripheral().write(writeCmd);
    }

    public void removeWriteCmdCallback(String charactUUID) {
        getPeripheral().removeWriteCallback(charactUUID);
    }

    /**
     * The label comes from the runtime type; a BLECommand of any other type is logged with an
     * empty label.
     */
    private void printCommandResult(BLECommand command, int errorCode) {
        if (command == null) {
            return;
        }
        String commandType = "";
        if (command instanceof WriteCommand) {
            commandType = "Write";
        } else if (command instanceof NotifyCommand) {
            commandType = "Notify";
        } else if (command instanceof IndicateCommand) {
            commandType = "Indicate";
        } else if (command instanceof ReadCommand) {
            commandType = "Read";
        }
        Timber.i("\n%s Result=%s  Status=%d", commandType, command, errorCode);
    }

    /**
     * Logs one string listing each service with its characteristics and property flags, or nothing
     * when the service list is null or empty. A battery service with a readable, notifying level
     * characteristic becomes "\n1.S:180f  1->C:2a19 P: R. N.", lower-case because UUID.toString is
     * lower-case.
     */
    public void printServiceCharactProperty(Peripheral peripheral) {
        BluetoothGattCompat bluetoothGattCompat;
        if (null == peripheral || null == (bluetoothGattCompat = peripheral.getBluetoothGattCompat())) {
            if (null != mBleLog) {
                String fail = null == peripheral ? "peripheral is null" : "peripheral.getBluetoothGatt() is null";
                mBleLog.i("DiscoverService<%s> services=%s", getAddress(), fail);
            }
            return;
        }
        List<BluetoothGattService> serviceList = bluetoothGattCompat.getServices();
        if (null != serviceList && !serviceList.isEmpty()) {
            StringBuilder serviceCharactBuilder = new StringBuilder();
            for (BluetoothGattService service : serviceList) {
                String serviceUUID = service.getUuid().toString();
                // indexOf plus one gives a 1-based position for the numbered listing.
                serviceCharactBuilder.append("\n")
                        .append(serviceList.indexOf(service) + 1)
                        .append(".S:")
                        .append(ServiceUUID.extractUUID(serviceUUID));
                List<BluetoothGattCharacteristic> charactList = service.getCharacteristics();
                if (null != charactList && !charactList.isEmpty()) {
                    for (BluetoothGattCharacteristic characteristic : charactList) {
                        String charactUUID = characteristic.getUuid().toString();
                        serviceCharactBuilder.append("  ")
                                .append(charactList.indexOf(characteristic) + 1)
                                .append("->C:")
                                .append(ServiceUUID.extractUUID(charactUUID));
                        int charactProperty = characteristic.getProperties();
                        serviceCharactBuilder.append(" P:");
                        //r
                        if ((charactProperty & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            serviceCharactBuilder.append(" R.");
                        }
                        //w
                        if ((charactProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            serviceCharactBuilder.append(" W.");
                        }
                        //wr
                        if ((charactProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                            serviceCharactBuilder.append(" W.NoResp.");
                        }
                        //n
                        if ((charactProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            serviceCharactBuilder.append(" N.");
                        }
                        //i
                        if ((charactProperty & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                            serviceCharactBuilder.append(" I.");
                        }
                    }
                }
            }
            Timber.d("PrintServiceCharactProperty:%s", serviceCharactBuilder.toString());
            if (null != mBleLog) {
                mBleLog.i("DiscoverService<%s> services=%s", getAddress(), serviceCharactBuilder.toString());
            }
        }
    }

    public abstract boolean execReadBattery();

    public abstract boolean execReadHardware();

    public abstract boolean execReadFirmware();

    public abstract List<BLECommand> getTodoCommands();

    public abstract boolean isDiscoveryServiceSuccess();

    public abstract boolean isDiscoveryPrivateService();

    /**
     * Any int is accepted; a value other than the three constants makes every is*OAuth check
     * false.
     */
    public void setOAuthType(int OAuthType) {
        mOAuthType = OAuthType;
    }

    public int getOAuthType() {
        return mOAuthType;
    }

    public boolean isDefaultOAuth() {
        return mOAuthType == OAUTH_TYPE_DEFAULT;
    }

    public boolean isPasswordOAuth() {
        return mOAuthType == OAUTH_TYPE_PASSWORD;
    }

    public boolean isDualAppOAuth() {
        return mOAuthType == OAUTH_TYPE_DUAL_APP;
    }

    public void setProductId(int productId) {
        mProductId = productId;
    }

    public int getProductId() {
        return mProductId;
    }

    public void setPairingStatus(int status) {
        mPairingStatus = status;
    }

    public int getPairingStatus() {
        return mPairingStatus;
    }

    /**
     * True only for the unpaired and paired ScannedDevice statuses; any other stored value gives
     * false.
     */
    public boolean isContainAdvPairStatus() {
        return mPairingStatus == ScannedDevice.PARING_STATUS_UNPAIR
                || mPairingStatus == ScannedDevice.PARING_STATUS_PAIRED;
    }

    public boolean getPairingStatusIssue() {
        return isPairingStatusIssue;
    }

    /**
     * Only stored here; nothing in this class reads it except the getter.
     */
    public void setPairingStatusIssue(boolean pairingStatusIssue) {
        isPairingStatusIssue = pairingStatusIssue;
    }

    public void setDetectedTime(long detectedTime) {
        mDetectedTime = detectedTime;
    }

    public long getDetectedTime() {
        return mDetectedTime;
    }

    public void setConnectedTime(long connectedTime) {
        mConnectedTime = connectedTime;
    }

    public long getConnectedTime() {
        return mConnectedTime;
    }

    public void setDisconnectTime(long disconnectTime) {
        mDisconnectTime = disconnectTime;
    }

    public long getDisconnectTime() {
        return mDisconnectTime;
    }

    public void setDelayAlarmTime(int delayAlarmTime) {
        mDelayAlarmTime = delayAlarmTime;
    }

    public int getDelayAlarmTime() {
        return mDelayAlarmTime;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    public void setBleLog(BleLog bleLog) {
        mBleLog = bleLog;
    }

    public BleLog getBleLog() {
        return mBleLog;
    }

    public void setRSSI(int RSSI) {
        mRSSI = RSSI;
    }

    public int getRSSI() {
        return mRSSI;
    }

    /**
     * No null check here, unlike getPeripheral; a null replacement makes later getPeripheral calls
     * throw. The cached device name is not reset.
     */
    public void setPeripheral(Peripheral newPeripheral) {
        this.peripheral = newPeripheral;
    }

    public abstract void destroyDevice();
}
