/*
 * Drives one Bluetooth LE device through its command protocol, on top of the connection and
 * command plumbing inherited from DeviceController. Connection events arrive through one
 * ConnectStateCallback and are passed on to the shared DeviceCallback. authDevice then chains four
 * indication subscriptions: config, non-owner, device info and pairing. Each one is started from
 * the previous one's onResult through a short delayed task, and the pairing indication drives a
 * challenge write whose reply produces the OAuthResult. The other operations build a typed
 * CommandData payload with BleUtil.compactCommandData and write it through per-characteristic
 * wrappers. Data the device pushes back is forwarded as onDeviceInfo, keyed by the instruction id
 * that asked for it.
 */
package com.wellelio.nutapp.ble.controller;

import cn.bingerz.flipble.exception.BLEException;
import cn.bingerz.flipble.exception.ConnectException;
import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.callback.ConnectStateCallback;

import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.callback.DeviceCallback;
import com.wellelio.nutapp.ble.controller.callback.DeviceResultCallback;
import com.wellelio.nutapp.ble.controller.command.BLECommand;
import com.wellelio.nutapp.ble.controller.command.IndicateCmdCallback;
import com.wellelio.nutapp.ble.controller.command.IndicateCommand;
import com.wellelio.nutapp.ble.controller.command.WriteCmdCallback;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;
import com.wellelio.nutapp.ble.controller.oauth.OAuthResult;
import com.wellelio.nutapp.ble.controller.oauth.OAuthUtils;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.TinyAESUtils;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Besides the connect callback below, all state is inherited from DeviceController: peripheral,
 * mDeviceCallback, isAutoConnect, deviceAlertState, and the timing and pairing fields read through
 * getters.
 */
public class NutaleDeviceController extends DeviceController {

    /**
     * Delay handed to submitDelayTask between steps of the auth indication chain and before some
     * auth results are reported.
     */
    private static final int BLE_WRITE_DELAY_MILLIS = 30;

    public NutaleDeviceController(Peripheral peripheral, DeviceCallback deviceCallback) {
        super(peripheral, deviceCallback);
    }

    /**
     * Builds a controller that reuses the other controller's peripheral and callback objects and
     * carries over its name, RSSI, product id, auth type, timestamps, log and pairing fields
     * through the setters.
     */
    public NutaleDeviceController(DeviceController deviceController) {
        super(deviceController.peripheral, deviceController.mDeviceCallback);
        setDeviceName(deviceController.getDeviceName());
        setRSSI(deviceController.getRSSI());
        setProductId(deviceController.getProductId());
        setOAuthType(deviceController.getOAuthType());
        setDetectedTime(deviceController.getDetectedTime());
        setConnectedTime(deviceController.getConnectedTime());
        setDisconnectTime(deviceController.getDisconnectTime());
        setDelayAlarmTime(deviceController.getDelayAlarmTime());
        setBleLog(deviceController.getBleLog());
        setPairingStatus(deviceController.getPairingStatus());
        setPairingStatusIssue(deviceController.getPairingStatusIssue());
    }

    @Override
    public boolean isDiscoveryServiceSuccess() {
        // Discovery counts as successful once the peripheral lists the TX power service; no other
        // service is checked here.
        return getPeripheral().isContainService(ServiceUUID.SERVICE_TX_POWER);
    }

    @Override
    public boolean isDiscoveryPrivateService() {
        return getPeripheral().isContainService("");
    }

    @Override
    public List<BLECommand> getTodoCommands() {
        // The commands are only built here and returned for the caller to run. The list stays
        // empty when the property check below fails.
        List<BLECommand> waitToDoCommands = new ArrayList<>();

        if (isContainProperty("", 8)) {
            // Request the device info items through the device info characteristic
            List<CommandData> indicateCmdDataList = new ArrayList<>();
            indicateCmdDataList.add(new CommandData(1, null));
            // Each request pairs instruction 1024+n with data type n, so the device info
            // indication handler can forward reply type n under the same id. For example, type 1
            // goes out as 1025 and comes back as onDeviceInfo(address, 1025, data).
            waitToDoCommands.add(createWriteCmd(1025, "", "", BleUtil.compactCommandData(indicateCmdDataList)));
            indicateCmdDataList = new ArrayList<>();
            indicateCmdDataList.add(new CommandData(2, null));
            waitToDoCommands.add(createWriteCmd(1026, "", "", BleUtil.compactCommandData(indicateCmdDataList)));
            indicateCmdDataList = new ArrayList<>();
            indicateCmdDataList.add(new CommandData(3, null));
            waitToDoCommands.add(createWriteCmd(1027, "", "", BleUtil.compactCommandData(indicateCmdDataList)));
            indicateCmdDataList = new ArrayList<>();
            indicateCmdDataList.add(new CommandData(4, null));
            waitToDoCommands.add(createWriteCmd(1028, "", "", BleUtil.compactCommandData(indicateCmdDataList)));
            indicateCmdDataList = new ArrayList<>();
            indicateCmdDataList.add(new CommandData(5, null));
            indicateCmdDataList.add(new CommandData(6, null));
            indicateCmdDataList.add(new CommandData(7, null));
            // Types 5, 6 and 7 travel together in one payload under 1265, but their replies are
            // forwarded one by one as 1029, 1030 and 1031.
            waitToDoCommands.add(createWriteCmd(1265, "", "", BleUtil.compactCommandData(indicateCmdDataList)));
        }

        return waitToDoCommands;
    }

    @Override
    public boolean pairDevice(DeviceResultCallback deviceResultCallback) {
        // Returns false without writing when disconnected. A true result only means the
        // pairing-status write was issued; its outcome arrives through the callback.
        if (!isConnected()) {
            Timber.e("Pair device fail, device is disconnect.");
            return false;
        }
        executePairingStatus(true, deviceResultCallback);
        return true;
    }

    @Override
    public boolean removeDevice(DeviceResultCallback deviceResultCallback) {
        if (!isConnected()) {
            Timber.e("Remove device fail, device is disconnect.");
            return false;
        }
        // Removal is two writes in order: pairing status off, then shutdown. Shutdown only runs if
        // the first write succeeds, and it gets the caller's callback, so the caller sees the
        // shutdown result.
        executePairingStatus(false, new DeviceResultCallback() {
            @Override
            public void onSuccess(String address) {
                Timber.i("Write Paring Control Pairing Status Success");
                shutdownDevice(deviceResultCallback);
            }

            @Override
            public void onFailure(String address, int errorCode) {
                Timber.i("Write Paring Control Pairing Status Failure(ErrorCode=%s)", errorCode);
                if (deviceResultCallback != null) {
                    // The errorCode here comes from executePairingStatus, which reports every
                    // failure as 257.
                    deviceResultCallback.onFailure(address, errorCode);
                }
            }
        });
        return true;
    }

    /**
     * The single callback instance passed to every connect call; it relays library connection
     * events to mDeviceCallback.
     */
    private final ConnectStateCallback mConnectStateCallback = new ConnectStateCallback() {
        @Override
        public void onStartConnect() {
            if (mDeviceCallback != null) {
                mDeviceCallback.onConnecting(getAddress(), String.valueOf(getProductId()));
            }
        }

        @Override
        public void onConnectFail(BLEException exception) {
            ConnectException connectException = (ConnectException) exception;
            // A null exception gives status 0, and that 0 is what disconnectDevice and
            // onConnectFail then receive.
            int errorStatus = (connectException != null) ? connectException.getStatus() : 0;
            Timber.e("Device %s connect failed, status=%d, error=%s", getAddress(), errorStatus, exception);
            // disconnectDevice runs first, so listeners get onDisconnected and onConnectFinish
            // before onConnectFail.
            disconnectDevice(errorStatus);
            if (mDeviceCallback != null) {
                mDeviceCallback.onConnectFail(getAddress(), errorStatus);
            }
        }

        @Override
        public void onConnectSuccess(Peripheral peripheral, int status) {
            // The peripheral handed over by the library replaces the stored one, so later commands
            // go through the connected instance.
            setPeripheral(peripheral);
            printServiceCharactProperty(peripheral);

            if (mDeviceCallback != null) {
                mDeviceCallback.onConnected(getAddress());
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, String address, int status) {
            Timber.i("Device %s disconnect, isActivity=%s, state=%s", address, isActiveDisConnected, status);
            // Active and passive disconnects take the same path: the peripheral's disconnect is
            // called again and listeners are notified with the given status.
            disconnectDevice(status);
        }
    };

    @Override
    public boolean connectDevice(boolean isAutoConnect) {
        // Stored in the inherited field before the attempt starts.
        this.isAutoConnect = isAutoConnect;

        // onConnectStart is raised only for non-auto connections; auto-connect attempts skip it.
        if (!isAutoConnect && mDeviceCallback != null) {
            mDeviceCallback.onConnectStart(getAddress());
        }
        // Sets the peripheral's connect-event notify delay to 1000 before each connect call.
        getPeripheral().setDelayNotifyConnectEventTime(1000);
        // Returns the peripheral's answer to the connect request; the outcome arrives later
        // through mConnectStateCallback.
        return getPeripheral().connect(isAutoConnect, mConnectStateCallback);
    }

    /**
     * Ends the auth flow. The result and onConnectFinish are delivered together, and neither is
     * delivered when mDeviceCallback is null.
     */
    private void processOAuthResult(OAuthResult oAuthResult) {
        if (mDeviceCallback != null) {
            mDeviceCallback.onOAuthResult(getAddress(), oAuthResult);
            mDeviceCallback.onConnectFinish(getAddress());
        }
    }

    @Override
    public boolean authDevice() {
        // Starts the chain config → non-owner → device info → pairing indication. It always
        // returns true; the verdict comes through onOAuthResult.
        executeConfigControlIndicate();
        return true;
    }

    @Override
    public void disconnectDevice(int disconnectStatus) {
        Timber.i("Disconnect device=%s", getAddress());
        getPeripheral().disconnect();
        // The alert state is reset whether or not a callback is set. The detected time is cleared
        // between the two notifications, and only when a callback exists.
        deviceAlertState = DEVICE_ALERT_NONE;
        if (mDeviceCallback != null) {
            mDeviceCallback.onDisconnected(getAddress(), disconnectStatus);
            setDetectedTime(0);
            mDeviceCallback.onConnectFinish(getAddress());
        }
    }

    @Override
    public void shutdownDevice(DeviceResultCallback deviceResultCallback) {
        // Delegates with delayShutdown false.
        executeDeviceShutdown(false, deviceResultCallback);
    }

    @Override
    public void destroyDevice() {
        Timber.i("Destroy device=%s", getAddress());
        // Releases the peripheral through destroy, without the disconnect notifications that
        // disconnectDevice sends.
        getPeripheral().destroy();
    }

    @Override
    public boolean execReadBattery() {
        if (!isConnected()) {
            return false;
        }
        // Only the write outcome is logged here. The battery value itself comes back on the
        // non-owner indication as type 16 and is forwarded under 784, the same id as this write.
        nonOwnerControlWrite(784, BleUtil.compactCommandData(new CommandData(16, null)), 1, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand writeCommand, int resultCode) {
                if (resultCode == 0) {
                    Timber.i("Device read battery execute success.");
                } else {
                    Timber.i("Device read battery execute failure.");
                }
            }
        });
        return true;
    }

    @Override
    public boolean execReadFirmware() {
        if (!isConnected()) {
            return false;
        }
        // The reply arrives on the device info indication as type 4 and is forwarded as
        // onDeviceInfo with 1028.
        deviceInfoWrite(1028, BleUtil.compactCommandData(new CommandData(4, null)), 1, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand writeCommand, int resultCode) {
                if (resultCode == 0) {
                    Timber.i("Device read firmware execute success.");
                } else {
                    Timber.i("Device read firmware execute failure.");
                }
            }
        });
        return true;
    }

    @Override
    public boolean execReadHardware() {
        if (!isConnected()) {
            return false;
        }
        // The reply arrives on the device info indication as type 3 and is forwarded as
        // onDeviceInfo with 1027.
        deviceInfoWrite(1027, BleUtil.compactCommandData(new CommandData(3, null)), 1, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand writeCommand, int resultCode) {
                if (resultCode == 0) {
                    Timber.i("Device read hardware execute success.");
                } else {
                    Timber.i("Device read hardware execute failure.");
                }
            }
        });
        return true;
    }

    @Override
    public boolean execFindDevice(boolean isStart, DeviceResultCallback deviceResultCallback) {
        if (!isConnected()) {
            return false;
        }
        // The single data byte is ENABLE when starting and DISABLE when stopping, sent as type 1
        // under 769.
        nonOwnerControlWrite(769, BleUtil.compactCommandData(new CommandData(1, new byte[]{isStart ? BLECommand.CMD_NUTALE_PROTOCOL_ENABLE : BLECommand.CMD_NUTALE_PROTOCOL_DISABLE})), 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand writeCommand, int resultCode) {
                if (deviceResultCallback != null) {
                    if (resultCode == 0) {
                        deviceResultCallback.onSuccess(getAddress());
                    } else {
                        // Result code 0x67 also triggers retryDiscoverService before the failure
                        // is reported. Every failure reaches the caller as 257, and the raw code
                        // is not passed on. With a null callback neither the retry nor any report
                        // happens, because both sit inside the null check.
                        if (resultCode == 0x67) {
                            retryDiscoverService();
                        }
                        deviceResultCallback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean execDeviceAlert(boolean isAlert, DeviceResultCallback deviceResultCallback) {
        if (!isConnected()) {
            return false;
        }
        // Same result handling as execFindDevice, but on config control with instruction 514 and
        // type 2.
        configControlWrite(514, BleUtil.compactCommandData(new CommandData(2, new byte[]{isAlert ? BLECommand.CMD_NUTALE_PROTOCOL_ENABLE : BLECommand.CMD_NUTALE_PROTOCOL_DISABLE})), 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand writeCommand, int resultCode) {
                if (deviceResultCallback != null) {
                    if (resultCode == 0) {
                        deviceResultCallback.onSuccess(getAddress());
                    } else {
                        if (resultCode == 0x67) {
                            retryDiscoverService();
                        }
                        deviceResultCallback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean execEntryDFUMode(DeviceResultCallback deviceResultCallback) {
        if (!isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Narrows the inherited three-argument check to the fixed service argument this controller
     * always passes.
     */
    private boolean isContainProperty(String charactUUID, int charactProperty) {
        return isContainProperty("", charactUUID, charactProperty);
    }

    private void delayHandleResult(Runnable runnable) {
        // Runs the task through the inherited submitDelayTask with BLE_WRITE_DELAY_MILLIS instead
        // of inline, which is how each auth step hands off to the next.
        submitDelayTask(runnable, BLE_WRITE_DELAY_MILLIS);
    }

    /**
     * The handlers here treat onResult as the end of the subscription step and onChanged as pushed
     * data, reading it item by item from indicateCommand.getCommandData().
     */
    private void nutaleServiceIndicate(int instruction, String charactUUID, int timeout, IndicateCmdCallback callback) {
        executeIndicateCmd(createIndicateCmd(instruction, "", charactUUID), timeout, callback);
    }

    /**
     * The four variants below differ only in the characteristic argument they pass; all of them
     * funnel into nutaleServiceIndicate.
     */
    private void pairingControlIndicate(int instruction, int timeout, IndicateCmdCallback callback) {
        nutaleServiceIndicate(instruction, "", timeout, callback);
    }

    private void configControlIndicate(int instruction, int timeout, IndicateCmdCallback callback) {
        nutaleServiceIndicate(instruction, "", timeout, callback);
    }

    private void nonOwnerControlIndicate(int instruction, int timeout, IndicateCmdCallback callback) {
        nutaleServiceIndicate(instruction, "", timeout, callback);
    }

    private void deviceInfoIndicate(int instruction, int timeout, IndicateCmdCallback callback) {
        nutaleServiceIndicate(instruction, "", timeout, callback);
    }

    private void executePairingControlIndicate() {
        pairingControlIndicate(256, 0, new IndicateCmdCallback() {
            @Override
            public void onResult(IndicateCommand indicateCommand, int resultCode) {
                Timber.i("Indicate Paring Control result %s", resultCode);
                // The result code is not checked; the chain continues by writing the pairing type
                // request either way.
                executeReadPairingType();
            }

            @Override
            public void onChanged(IndicateCommand indicateCommand, byte[] responseData) {
                Timber.i("Indicate Paring Control result %s", TypeConvertUtils.byteArray2hexString(responseData));
                // A type 1 item whose first byte is 0 starts the challenge write, and a type 2
                // item carries the verdict. Items whose data is null or empty are ignored.
                for (CommandData item : indicateCommand.getCommandData()) {
                    switch (item.type) {
                        case 1:
                            if (item.data != null && item.data.length >= 1) {
                                if (item.data[0] == 0) {
                                    delayHandleResult(() -> executeWritePairingAuthData());
                                }
                            }
                            break;
                        case 2:
                            if (item.data != null && item.data.length >= 1) {
                                if (item.data[0] == 0) {
                                    // When getPairingStatusIssue is true, pairing status is
                                    // written as enabled before the result is reported. Both
                                    // outcomes of that write still report code 0 "Success".
                                    if (getPairingStatusIssue()) {
                                        executePairingStatus(true, new DeviceResultCallback() {
                                            @Override
                                            public void onSuccess(String address) {
                                                delayHandleResult(() -> processOAuthResult(new OAuthResult(0, "Success")));
                                            }

                                            @Override
                                            public void onFailure(String address, int errorCode) {
                                                delayHandleResult(() -> processOAuthResult(new OAuthResult(0, "Success")));
                                            }
                                        });
                                    } else {
                                        delayHandleResult(() -> processOAuthResult(new OAuthResult(0, "Success")));
                                    }
                                } else {
                                    // A non-zero first byte reports -1 "Failure" at once, without
                                    // the delay.
                                    processOAuthResult(new OAuthResult(-1, "Failure"));
                                }
                            }
                            break;
                    }
                }
            }
        });
    }

    private void executeConfigControlIndicate() {
        configControlIndicate(512, 0, new IndicateCmdCallback() {
            @Override
            public void onResult(IndicateCommand indicateCommand, int resultCode) {
                Timber.i("Indicate Config Control result %s", resultCode);
                // Moves on to the non-owner subscription whatever resultCode is.
                delayHandleResult(() -> executeNonOwnerControlIndicate());
            }

            @Override
            public void onChanged(IndicateCommand indicateCommand, byte[] responseData) {
                // Pushes on the config characteristic are only logged, including any reply to
                // executeDeviceReadConfig.
                Timber.i("Indicate Config Control result %s", TypeConvertUtils.byteArray2hexString(responseData));
            }
        });
    }

    private void executeNonOwnerControlIndicate() {
        nonOwnerControlIndicate(768, 0, new IndicateCmdCallback() {
            @Override
            public void onResult(IndicateCommand indicateCommand, int resultCode) {
                Timber.i("Indicate Non Owner result %s", resultCode);
                delayHandleResult(() -> executeDeviceInfoIndicate());
            }

            @Override
            public void onChanged(IndicateCommand indicateCommand, byte[] responseData) {
                Timber.i("Indicate Non Owner changed %s", TypeConvertUtils.byteArray2hexString(responseData));
                // Type 2 raises onFindPhone. Type 16 is the reply to execReadBattery's request and
                // is forwarded under 784. Other types are ignored.
                for (CommandData item : indicateCommand.getCommandData()) {
                    switch (item.type) {
                        case 2:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onFindPhone(getAddress());
                            }
                            break;
                        case 16:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 784, item.data);
                            }
                            break;
                    }
                }
            }
        });
    }

    private void executeDeviceInfoIndicate() {
        deviceInfoIndicate(1024, 0, new IndicateCmdCallback() {
            @Override
            public void onResult(IndicateCommand indicateCommand, int resultCode) {
                Timber.i("Indicate Device Info result %s", resultCode);
                // Last subscription before pairing; its result starts the pairing indication,
                // which ends the auth flow.
                delayHandleResult(() -> executePairingControlIndicate());
            }

            @Override
            public void onChanged(IndicateCommand indicateCommand, byte[] responseData) {
                Timber.i("Indicate Device Info changed %s", TypeConvertUtils.byteArray2hexString(responseData));
                // Each data type is forwarded under its own instruction id
                for (CommandData item : indicateCommand.getCommandData()) {
                    switch (item.type) {
                        case 1:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 1025, item.data);
                            }
                            break;
                        case 2:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 1026, item.data);
                            }
                            break;
                        case 3:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 1027, item.data);
                            }
                            break;
                        case 4:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 1028, item.data);
                            }
                            break;
                        case 5:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 1029, item.data);
                            }
                            break;
                        case 6:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 1030, item.data);
                            }
                            break;
                        case 7:
                            if (mDeviceCallback != null) {
                                mDeviceCallback.onDeviceInfo(getAddress(), 1031, item.data);
                            }
                            break;
                    }
                }
            }
        });
    }

    private void nutaleServiceWrite(int instruction, String charactUUID, byte[] writeValue, int timeout, WriteCmdCallback callback) {
        // Builds the write command and runs it with the given timeout; the callback receives the
        // resulting code.
        executeWriteCmd(createWriteCmd(instruction, "", charactUUID, writeValue), timeout, callback);
    }

    /**
     * The four write variants below differ only in the characteristic argument they pass to
     * nutaleServiceWrite.
     */
    private void pairingControlWrite(int instruction, byte[] writeValue, int timeout, WriteCmdCallback callback) {
        nutaleServiceWrite(instruction, "", writeValue, timeout, callback);
    }

    private void configControlWrite(int instruction, byte[] writeValue, int timeout, WriteCmdCallback callback) {
        nutaleServiceWrite(instruction, "", writeValue, timeout, callback);
    }

    private void nonOwnerControlWrite(int instruction, byte[] writeValue, int timeout, WriteCmdCallback callback) {
        nutaleServiceWrite(instruction, "", writeValue, timeout, callback);
    }

    private void deviceInfoWrite(int instruction, byte[] writeValue, int timeout, WriteCmdCallback callback) {
        nutaleServiceWrite(instruction, "", writeValue, timeout, callback);
    }

    private void executeReadPairingType() {
        // Writes type 1 with no data under 257. Only the write result is logged, and the answer is
        // the type 1 item handled by the pairing indication.
        pairingControlWrite(257, BleUtil.compactCommandData(new CommandData(1, null)), 0, (writeCommand, resultCode) -> {
            if (resultCode == 0) {
                Timber.i("Write Paring Control Auth Type Success");
            } else {
                Timber.i("Write Paring Control Auth Type Failure(ErrorCode=%s)", resultCode);
            }
        });
    }

    private void executeWritePairingAuthData() {
        // Payload layout is 18 bytes: two plain random bytes at 0–1, then 16 encrypted bytes at
        // 2–17.
        byte[] payload = new byte[18];
        byte[] randomKey = AESUtils.getSecureRandom(2);
        // The same two random bytes are also packed into the block to encrypt, together with the
        // name constant and the bytes of this device's address.
        byte[] randomKeySecret = BleUtil.compactAuthData(randomKey, OAuthUtils.NUTALE_NAME, BleUtil.macToBytes(getAddress()));
        // encrypt must return at least 16 bytes, or the copy below throws
        // ArrayIndexOutOfBoundsException. Any bytes past 16 are dropped.
        byte[] cipherData = TinyAESUtils.encrypt(OAuthUtils.NUTALE_KEY, OAuthUtils.NUTALE_IV, randomKeySecret);
        System.arraycopy(randomKey, 0, payload, 0, 2);
        System.arraycopy(cipherData, 0, payload, 2, 16);
        pairingControlWrite(258, BleUtil.compactCommandData(new CommandData(2, payload)), 0, (writeCommand, resultCode) -> {
            if (resultCode == 0) {
                Timber.i("Write Paring Control Auth Result Success");
            } else {
                Timber.i("Write Paring Control Auth Result Failure(ErrorCode=%s)", resultCode);
            }
        });
    }

    private void executePairingStatus(boolean isPairing, DeviceResultCallback deviceResultCallback) {
        // true writes ENABLE and false writes DISABLE as type 3 under 259. Any non-zero result
        // code becomes 257.
        pairingControlWrite(259, BleUtil.compactCommandData(new CommandData(3, new byte[]{isPairing ? BLECommand.CMD_NUTALE_PROTOCOL_ENABLE : BLECommand.CMD_NUTALE_PROTOCOL_DISABLE})), 0, (writeCommand, resultCode) -> {
            if (deviceResultCallback != null) {
                if (resultCode == 0) {
                    deviceResultCallback.onSuccess(getAddress());
                } else {
                    deviceResultCallback.onFailure(getAddress(), 257);
                }
            }
        });
    }

    public void executeDeviceRunningMode(boolean isRunning, DeviceResultCallback deviceResultCallback) {
        // Config writes use instruction 512 plus the data type, for example 513/1 here, 515/3 and
        // 526/14 below. Non-zero results become 257.
        configControlWrite(513, BleUtil.compactCommandData(new CommandData(1, new byte[]{isRunning ? BLECommand.CMD_NUTALE_PROTOCOL_ENABLE : BLECommand.CMD_NUTALE_PROTOCOL_DISABLE})), 0, (writeCommand, resultCode) -> {
            if (deviceResultCallback != null) {
                if (resultCode == 0) {
                    deviceResultCallback.onSuccess(getAddress());
                } else {
                    deviceResultCallback.onFailure(getAddress(), 257);
                }
            }
        });
    }

    public void executeDeviceAlertDuration(int duration, DeviceResultCallback deviceResultCallback) {
        // Seconds are sent as milliseconds in a 16-bit value. 5 becomes 5000, but the short cast
        // wraps once the product passes 32767, so only up to 32 seconds keeps its value.
        byte[] buffer = TypeConvertUtils.shortToBytes((short)(duration * 1000));
        configControlWrite(515, BleUtil.compactCommandData(new CommandData(3, buffer)), 0, (writeCommand, resultCode) -> {
            if (deviceResultCallback != null) {
                if (resultCode == 0) {
                    deviceResultCallback.onSuccess(getAddress());
                } else {
                    deviceResultCallback.onFailure(getAddress(), 257);
                }
            }
        });
    }

    public void executeDeviceAlertDelay(int delay, DeviceResultCallback deviceResultCallback) {
        // Same narrowing as the duration write: 10 becomes 10000, while 33 gives 33000, which
        // wraps to -32536.
        byte[] buffer = TypeConvertUtils.shortToBytes((short)(delay * 1000));
        configControlWrite(516, BleUtil.compactCommandData(new CommandData(4, buffer)), 0, (writeCommand, resultCode) -> {
            if (deviceResultCallback != null) {
                if (resultCode == 0) {
                    deviceResultCallback.onSuccess(getAddress());
                } else {
                    deviceResultCallback.onFailure(getAddress(), 257);
                }
            }
        });
    }

    public void executeDeviceReadConfig(DeviceResultCallback deviceResultCallback) {
        // Requests type 13 with no data. Only the write outcome reaches the caller.
        configControlWrite(525, BleUtil.compactCommandData(new CommandData(13, null)), 0, (writeCommand, resultCode) -> {
            if (deviceResultCallback != null) {
                if (resultCode == 0) {
                    deviceResultCallback.onSuccess(getAddress());
                } else {
                    deviceResultCallback.onFailure(getAddress(), 257);
                }
            }
        });
    }

    public void executeDeviceVolume(byte volume, DeviceResultCallback deviceResultCallback) {
        // The volume byte is sent unchanged as the single data byte; no range is checked here.
        configControlWrite(524, BleUtil.compactCommandData(new CommandData(12, new byte[]{volume})), 0, (writeCommand, resultCode) -> {
            if (deviceResultCallback != null) {
                if (resultCode == 0) {
                    deviceResultCallback.onSuccess(getAddress());
                } else {
                    deviceResultCallback.onFailure(getAddress(), 257);
                }
            }
        });
    }

    public void executeDeviceShutdown(boolean delayShutdown, DeviceResultCallback deviceResultCallback) {
        // Sends type 14 with a zero-length data array under 526. A zero result code reports
        // success and any other reports 257.
        configControlWrite(526, BleUtil.compactCommandData(new CommandData(14, new byte[]{})), 0, (writeCommand, resultCode) -> {
            if (deviceResultCallback != null) {
                if (resultCode == 0) {
                    deviceResultCallback.onSuccess(getAddress());
                } else {
                    deviceResultCallback.onFailure(getAddress(), 257);
                }
            }
        });
    }
}
