/*
 * Drives one Bluetooth LE tag over a Peripheral connection: it connects, authenticates, pairs or
 * unpairs, and issues reads and writes for battery, version info, alerts, find-device, shutdown
 * and firmware-update mode. Each operation builds a read, write or notify command aimed at a GATT
 * service and characteristic and hands it to the inherited execute methods. The asynchronous
 * outcome goes to a DeviceResultCallback or to the shared mDeviceCallback. Connection events enter
 * through mConnectStateCallback; after connecting, authDevice runs default or password
 * authentication, and pairDevice or removeDevice choose among default, dual-app and
 * password-notify flows. Many service and characteristic choices switch on supportNutProtocol(),
 * and each failure reported to a DeviceResultCallback carries code 257 rather than the raw status.
 */
package com.wellelio.nutapp.ble.controller;

import cn.bingerz.flipble.exception.BLEException;
import cn.bingerz.flipble.exception.ConnectException;
import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.peripheral.callback.ConnectStateCallback;

import com.wellelio.nutapp.ble.controller.callback.DeviceCallback;
import com.wellelio.nutapp.ble.controller.callback.DeviceResultCallback;
import com.wellelio.nutapp.ble.controller.command.BLECommand;
import com.wellelio.nutapp.ble.controller.command.NotifyCmdCallback;
import com.wellelio.nutapp.ble.controller.command.NotifyCommand;
import com.wellelio.nutapp.ble.controller.command.ReadCmdCallback;
import com.wellelio.nutapp.ble.controller.command.ReadCommand;
import com.wellelio.nutapp.ble.controller.command.WriteCmdCallback;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;
import com.wellelio.nutapp.ble.controller.oauth.OAuthHandler;
import com.wellelio.nutapp.ble.controller.oauth.OAuthResult;
import com.wellelio.nutapp.ble.controller.oauth.OAuthUtils;
import com.wellelio.nutapp.ble.controller.oauth.PasswordOAuthHandler;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.provider.UserDataHelper;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Relies on DeviceController for its command factories (createReadCmd, createWriteCmd,
 * createNotifyCmd), its execute methods and shared state such as mDeviceCallback, mOAuthType and
 * deviceAlertState.
 */
public class NutDeviceController extends DeviceController {

    public static final int PRODUCT_NUT = 0;
    public static final int PRODUCT_NUT_MINI = 1;
    public static final int PRODUCT_NUT_256 = 2;
    public static final int PRODUCT_NUT_MINI_256 = 3;
    public static final int PRODUCT_NUT_F5_INEXPENSIVE = 30;
    public static final int PRODUCT_NUT_F7 = 16;

    /**
     * Non-null only while a password authentication may still be running: processPasswordOAuth
     * sets it, and it is cleared when the handler reports a result or when disconnectDevice aborts
     * it.
     */
    private OAuthHandler mOAuthHandler;

    /**
     * Passed to Peripheral.connect in connectDevice; it turns connection events into
     * mDeviceCallback notifications and runs the shared teardown on failure or loss.
     */
    private final ConnectStateCallback mConnectStateCallback = new ConnectStateCallback() {

        @Override
        public void onStartConnect() {
            if (mDeviceCallback != null) {
                // The product id is passed to the listener as a decimal string.
                mDeviceCallback.onConnecting(getAddress(), String.valueOf(getProductId()));
            }
        }

        @Override
        public void onConnectFail(BLEException exception) {
            // The cast reads the connection status; a null exception leaves status at 0, and that
            // value goes to both disconnectDevice and onConnectFail.
            ConnectException connException = (ConnectException) exception;
            int status = 0;
            if (connException != null) {
                status = connException.getStatus();
            }
            Timber.e("Device %s connect failed, status=%d, error=%s", getAddress(), status, exception);
            // disconnectDevice runs before onConnectFail, so listeners receive onDisconnected and
            // onConnectFinish first and the failure last.
            disconnectDevice(status);
            if (mDeviceCallback != null) {
                mDeviceCallback.onConnectFail(getAddress(), status);
            }
        }

        @Override
        public void onConnectSuccess(Peripheral peripheral, int status) {
            // The connected peripheral is stored before notifying, so code reacting to onConnected
            // works with this instance.
            setPeripheral(peripheral);
            printServiceCharactProperty(peripheral);
            if (mDeviceCallback != null) {
                mDeviceCallback.onConnected(getAddress());
            }
        }

        @Override
        public void onDisConnected(boolean isActive, String address, int status) {
            Timber.i("Device %s disconnect, isActivity=%s, state=%s", address, isActive, status);
            // Shares the teardown path with a failed connect: the peripheral is disconnected, any
            // password authentication is aborted and the alert state is reset.
            disconnectDevice(status);
        }
    };

    public NutDeviceController(Peripheral peripheral, DeviceCallback callback) {
        // All setup happens in DeviceController; no connection is attempted until connectDevice is
        // called.
        super(peripheral, callback);
    }

    @Override
    public boolean isDiscoveryServiceSuccess() {
        // Discovery counts as successful only when both the device-information and battery
        // services are present; if either is missing, the result is false.
        return getPeripheral().isContainService(ServiceUUID.SERVER_DEVICE_INFO)
                && getPeripheral().isContainService(ServiceUUID.SERVICE_BATTERY);
    }

    @Override
    public boolean isDiscoveryPrivateService() {
        // Only the OAuth service decides this, independent of the standard services checked in
        // isDiscoveryServiceSuccess.
        return getPeripheral().isContainService(ServiceUUID.SERVICE_OAUTH);
    }

    @Override
    public List<BLECommand> getTodoCommands() {
        // Builds the reads to run after discovery: firmware, hardware and manufacturer name, each
        // added only when its device-information characteristic has property flag 2. Ids 18 and 17
        // match createReadFirmware and createReadHardware, so results carry the same ids in
        // onDeviceInfo. When none qualify, the list is empty, not null.
        List<BLECommand> todoList = new ArrayList<>();
        if (isContainPropertyWithDeviceInfo(ServiceUUID.FIRMWARE_VERSION, 2)) {
            ReadCommand readFirmware = createReadDeviceInfo(18, ServiceUUID.FIRMWARE_VERSION);
            readFirmware.description = "Device read firmware";
            todoList.add(readFirmware);
        }
        if (isContainPropertyWithDeviceInfo(ServiceUUID.HARDWARE_VERSION, 2)) {
            ReadCommand readHardware = createReadDeviceInfo(17, ServiceUUID.HARDWARE_VERSION);
            readHardware.description = "Device read hardware";
            todoList.add(readHardware);
        }

        if (isContainPropertyWithDeviceInfo(ServiceUUID.MANUFACTURE_NAME, 2)) {
            ReadCommand readHardware = createReadDeviceInfo(19, ServiceUUID.MANUFACTURE_NAME);
            readHardware.description = "Device read manufacture name";
            todoList.add(readHardware);
        }
        return todoList;
    }

    /**
     * Only a failed write is reported here. Success is reported by the onChanged handler of the
     * notification enabled before this call, once the device confirms.
     */
    private void executeModifyPassword(byte[] newPwd, DeviceResultCallback callback) {
        WriteCommand writePwd = createWriteOAuthPassword(newPwd);
        executeWriteCmd(writePwd, 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand command, int status) {
                if (status != 0) {
                    if (callback != null) {
                        callback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
    }

    @Override
    public boolean pairDevice(final DeviceResultCallback callback) {
        // When disconnected, returns false without calling the callback; otherwise returns true
        // and the outcome arrives later through the callback.
        if (!isConnected()) {
            Timber.e("Bind device fail, device is disconnect.");
            return false;
        }

        // Three flows: default authentication succeeds at once; dual-app authentication writes the
        // paired status; otherwise the password is rewritten through the OAuth notification
        // exchange.
        if (isDefaultOAuth()) {
            if (callback != null) {
                callback.onSuccess(getAddress());
            }
        } else {
            if (isDualAppOAuth()) {
                executePairingStatus(true, new DeviceResultCallback() {
                    @Override
                    public void onSuccess(String address) {
                        if (callback != null) {
                            callback.onSuccess(getAddress());
                        }
                    }

                    @Override
                    public void onFailure(String address, int error) {
                        if (callback != null) {
                            callback.onFailure(getAddress(), 257);
                        }
                    }
                });
            } else {
                // The random characteristic's notification must be enabled before the password
                // write, because the device's confirmation arrives as a notification on it.
                NotifyCommand notifyOAuth = getNotifyOAuthCmd();
                executeNotifyCmd(notifyOAuth, 0, new NotifyCmdCallback() {
                    @Override
                    public void onResult(NotifyCommand command, int status) {
                        if (status == 0) {
                            // The password comes from the stored user's MSB/LSB values, or from
                            // the Nut defaults when no user is stored; a null or empty result
                            // fails without writing anything.
                            User user = UserDataHelper.getInstance().queryUserInfo();
                            byte[] newPwd;
                            if (user != null) {
                                newPwd = OAuthUtils.getNewPwd(user.devicePwMsb, user.devicePwLsb);
                            } else {
                                newPwd = OAuthUtils.getNewPwd(Nut.DEFAULT_PASSWORD_MSB, Nut.DEFAULT_PASSWORD_LSB);
                            }
                            if (newPwd == null || newPwd.length == 0) {
                                if (callback != null) {
                                    callback.onFailure(getAddress(), 257);
                                }
                            } else {
                                executeModifyPassword(newPwd, callback);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(getAddress(), 257);
                            }
                        }
                    }

                    @Override
                    public void onChanged(NotifyCommand command, byte[] value) {
                        boolean success = false;
                        if (value != null) {
                            int result = value[0];
                            // Response type 5 followed by 85 means the oauth succeeded
                            if (result == 5) {
                                result = value[1];
                                if (result == 85) {
                                    success = true;
                                }
                            }
                        }
                        // The first notification settles the request: a null payload, or any
                        // payload other than 5 then 85, reports failure.
                        if (callback != null) {
                            if (success) {
                                callback.onSuccess(getAddress());
                            } else {
                                callback.onFailure(getAddress(), 257);
                            }
                        }

                        if (command != null) {
                            // Removing the notify callback after the first notification stops
                            // later notifications on this characteristic from reaching the same
                            // callback again.
                            removeNotifyCmdCallback(command.charactUUID);
                        }
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean removeDevice(final DeviceResultCallback callback) {
        if (!isConnected()) {
            Timber.e("Remove device fail, device is disconnect.");
            return false;
        }

        // Mirrors pairDevice. Default authentication goes straight to shutdown, dual-app writes
        // the unpaired status, and the password flow restores the default password before shutting
        // down.
        if (isDefaultOAuth()) {
            shutdownDevice(callback);
        } else {
            if (isDualAppOAuth()) {
                executePairingStatus(false, new DeviceResultCallback() {
                    @Override
                    public void onSuccess(String address) {
                        if (callback != null) {
                            callback.onSuccess(getAddress());
                        }
                    }

                    @Override
                    public void onFailure(String address, int error) {
                        if (callback != null) {
                            callback.onFailure(getAddress(), 257);
                        }
                    }
                });
            } else {
                NotifyCommand notifyOAuth = getNotifyOAuthCmd();
                executeNotifyCmd(notifyOAuth, 0, new NotifyCmdCallback() {
                    @Override
                    public void onResult(NotifyCommand command, int status) {
                        if (status == 0) {
                            // Writing the default password replaces the per-user password set
                            // during pairing; shutdown waits for the device's confirming
                            // notification.
                            executeModifyPassword(OAuthUtils.getDefaultPwdValue(), callback);
                        } else {
                            if (callback != null) {
                                callback.onFailure(getAddress(), 257);
                            }
                        }
                    }

                    @Override
                    public void onChanged(NotifyCommand command, byte[] value) {
                        boolean success = false;
                        if (value != null) {
                            int result = value[0];
                            // Response type 5 followed by 85 means the oauth succeeded
                            if (result == 5) {
                                result = value[1];
                                if (result == 85) {
                                    success = true;
                                }
                            }
                        }
                        // Only a confirmed reset leads to shutdown, whose own callback then
                        // reports success or failure; a rejected reset reports failure and sends
                        // no shutdown.
                        if (success) {
                            shutdownDevice(callback);
                        } else {
                            if (command != null) {
                                if (callback != null) {
                                    callback.onFailure(command.address, 257);
                                }
                            }
                        }
                        if (command != null) {
                            removeNotifyCmdCallback(command.charactUUID);
                        }
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean connectDevice(boolean autoConnect) {
        // The flag is stored on the base class; onConnectStart is sent only for a non-automatic
        // connect.
        isAutoConnect = autoConnect;
        if (!autoConnect) {
            if (mDeviceCallback != null) {
                mDeviceCallback.onConnectStart(getAddress());
            }
        }
        // The peripheral's connect-event notification delay is set to 1000 ms before connecting;
        // the return value is whatever Peripheral.connect reports.
        getPeripheral().setDelayNotifyConnectEventTime(1000L);
        return getPeripheral().connect(autoConnect, mConnectStateCallback);
    }

    @Override
    public boolean authDevice() {
        // Nut-protocol tags go straight to default authentication. Other tags first enable
        // phone-alert notifications and then choose password or default authentication by
        // mOAuthType. Always returns true; the result arrives through onOAuthResult.
        if (supportNutProtocol()) {
            processDefaultOAuth();
        } else {
            setPhoneAlertNotify();
        }
        return true;
    }

    private void processOAuthResult(OAuthResult result) {
        // The result and onConnectFinish are sent together, so onConnectFinish marks the end of
        // the connect-and-authenticate sequence; nothing is sent when mDeviceCallback is null.
        if (mDeviceCallback != null) {
            mDeviceCallback.onOAuthResult(getAddress(), result);
            mDeviceCallback.onConnectFinish(getAddress());
        }
    }

    private void setPhoneAlertNotify() {
        NotifyCommand notifyCommand = createNotifyPhoneAlertCmd();
        executeNotifyCmd(notifyCommand, 0, new NotifyCmdCallback() {
            @Override
            public void onResult(NotifyCommand command, int status) {
                if (mOAuthType == OAUTH_TYPE_PASSWORD) {
                    processPasswordOAuth();
                } else {
                    processDefaultOAuth();
                }
            }

            @Override
            public void onChanged(NotifyCommand command, byte[] value) {
                // Any notification on the phone-alert characteristic raises onFindPhone, with no
                // check of the payload.
                if (mDeviceCallback != null) {
                    mDeviceCallback.onFindPhone(getAddress());
                }
            }
        });
    }

    private void processPasswordOAuth() {
        // The handler receives this controller for its exchange. Its listener reports the result
        // and clears the field, so disconnectDevice will not abort a handler that has already
        // finished.
        mOAuthHandler = new PasswordOAuthHandler(this, new OAuthHandler.OAuthResultListener() {
            @Override
            public void onOAuthResult(OAuthResult result) {
                processOAuthResult(result);
                if (mOAuthHandler != null) {
                    mOAuthHandler = null;
                }
            }
        });
    }

    private void processDefaultOAuth() {
        executeNotifyCmd(createNotifyPhoneAlertCmd(), 0, new NotifyCmdCallback() {
            @Override
            public void onResult(NotifyCommand command, int status) {
                // Status 110 is only logged; the flow continues below and can still report
                // success.
                if (status == 110) {
                    Timber.e("DA: set phone alert notification failed, error=%s", status);
                }
                // When getPairingStatusIssue() is true, the paired status is written first, and
                // either success or an OAUTH_ERROR result follows from that write.
                if (getPairingStatusIssue()) {
                    executePairingStatus(true, new DeviceResultCallback() {
                        @Override
                        public void onSuccess(String address) {
                            processOAuthResult(new OAuthResult(0, "Success"));
                        }

                        @Override
                        public void onFailure(String address, int error) {
                            Timber.e("Set Pair Status to Paired failed, error=%s", error);
                            processOAuthResult(new OAuthResult(OAuthResult.OAUTH_ERROR, "Set Pair Status Err"));
                        }
                    });
                } else {
                    processOAuthResult(new OAuthResult(0, "Success"));
                }
            }

            @Override
            public void onChanged(NotifyCommand command, byte[] value) {
                Timber.i("Default oauth notify result %s", TypeConvertUtils.byteArray2hexString(value));
                // Non-empty payloads go to onReceiveResponse; a first byte of 18 also raises
                // onFindPhone.
                if (value != null && value.length != 0) {
                    if (mDeviceCallback != null) {
                        mDeviceCallback.onReceiveResponse(getAddress(), value);
                    }
                    /**
                     * Press Function Key To Find Phone
                     */
                    if (value[0] == 18) {
                        if (mDeviceCallback != null) {
                            mDeviceCallback.onFindPhone(getAddress());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void disconnectDevice(int status) {
        Timber.i("Disconnect device=%s", getAddress());
        // The peripheral disconnect is requested before local state is reset; listeners then
        // receive onDisconnected followed by onConnectFinish.
        getPeripheral().disconnect();
        if (mOAuthHandler != null) {
            mOAuthHandler.abort();
            mOAuthHandler = null;
        }
        // A later connection starts from DEVICE_ALERT_NONE.
        deviceAlertState = DEVICE_ALERT_NONE;
        if (mDeviceCallback != null) {
            mDeviceCallback.onDisconnected(getAddress(), status);
            setDetectedTime(0L);
            mDeviceCallback.onConnectFinish(getAddress());
        }
    }

    private WriteCommand createShutdownCmd() {
        // One-byte payload 6, sent as command 39 on the OAuth service's write-command
        // characteristic.
        byte[] data = {6};
        WriteCommand command = createWriteCmd(39, ServiceUUID.SERVICE_OAUTH, ServiceUUID.WRITE_COMMAND, data);
        command.description = "Device write shutdown";
        return command;
    }

    @Override
    public void shutdownDevice(final DeviceResultCallback callback) {
        WriteCommand shutdownCmd = createShutdownCmd();
        executeWriteCmd(shutdownCmd, 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand command, int status) {
                // Statuses 110 and 101 count as success along with 0; any other status reports
                // failure with 257.
                if (status == 0 || status == 110 || status == 101) {
                    if (callback != null) {
                        callback.onSuccess(getAddress());
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
    }

    @Override
    public void destroyDevice() {
        Timber.i("Destroy device=%s", getAddress());
        // Unlike disconnectDevice, this releases the peripheral itself and sends no listener
        // events.
        getPeripheral().destroy();
    }

    @Override
    public boolean execReadBattery() {
        // Returns false when disconnected; otherwise queues a battery-level read with id 16 and
        // returns true, and the value arrives through onDeviceInfo.
        if (!isConnected()) {
            return false;
        }
        ReadCommand readBattery = createReadDeviceBattery(16);
        readBattery.description = "Device read battery";
        executeReadDeviceInfo(readBattery);
        return true;
    }

    @Override
    public boolean execReadFirmware() {
        // Same pattern as execReadBattery; the firmware read uses id 18.
        if (!isConnected()) {
            return false;
        }
        ReadCommand readFirmware = createReadFirmware();
        executeReadDeviceInfo(readFirmware);
        return true;
    }

    @Override
    public boolean execReadHardware() {
        // Same pattern; the hardware read uses id 17.
        if (!isConnected()) {
            return false;
        }
        ReadCommand readHardware = createReadHardware();
        executeReadDeviceInfo(readHardware);
        return true;
    }

    @Override
    public boolean execFindDevice(boolean isFind, DeviceResultCallback callback) {
        if (!isConnected()) {
            return false;
        }
        // The Nut-protocol flag selects either the OAuth write-command characteristic or the
        // immediate-alert level characteristic.
        WriteCommand findDevice = createFindDevice(supportNutProtocol(), isFind);
        executeWriteCmd(findDevice, 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand command, int status) {
                if (callback != null) {
                    if (status == 0) {
                        callback.onSuccess(getAddress());
                    } else {
                        // Status 103 also starts service rediscovery before the failure is
                        // reported. Because this sits inside the callback check, rediscovery
                        // happens only when a callback was given.
                        if (status == 103) {
                            retryDiscoverService();
                        }
                        callback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean execDeviceAlert(boolean onOff, DeviceResultCallback callback) {
        if (!isConnected()) {
            return false;
        }
        WriteCommand deviceAlert = createDeviceAlert(onOff);
        executeWriteCmd(deviceAlert, 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand command, int status) {
                if (callback != null) {
                    // Status handling matches execFindDevice, including rediscovery on 103.
                    if (status == 0) {
                        callback.onSuccess(getAddress());
                    } else {
                        if (status == 103) {
                            retryDiscoverService();
                        }
                        callback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean execEntryDFUMode(DeviceResultCallback callback) {
        if (!isConnected()) {
            return false;
        }
        WriteCommand findDevice = createEntryDFUModeCmd();
        executeWriteCmd(findDevice, 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand command, int status) {
                if (callback != null) {
                    // Unlike the other writes, a failure here never starts service rediscovery.
                    if (status == 0) {
                        callback.onSuccess(getAddress());
                    } else {
                        callback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Property checks limited to the OAuth service, through the base class isContainProperty.
     */
    private boolean isContainPropertyWithOAuth(String charactUUID, int property) {
        return isContainProperty(ServiceUUID.SERVICE_OAUTH, charactUUID, property);
    }

    /**
     * Same check, limited to the device-information service.
     */
    private boolean isContainPropertyWithDeviceInfo(String charactUUID, int property) {
        return isContainProperty(ServiceUUID.SERVER_DEVICE_INFO, charactUUID, property);
    }

    private NotifyCommand createNotifyOAuth(int cmdId, String charactUUID) {
        return createNotifyCmd(cmdId, ServiceUUID.SERVICE_OAUTH, charactUUID);
    }

    public NotifyCommand getNotifyOAuthCmd() {
        // Notify command id 2 on the OAuth random characteristic. pairDevice and removeDevice
        // enable it to receive the device's confirmation of a password write.
        NotifyCommand notifyCommand = createNotifyOAuth(2, ServiceUUID.OAUTH_READ_RANDOM);
        notifyCommand.description = "Device notify about nordic oauth";
        return notifyCommand;
    }

    private NotifyCommand createNotifyPhoneAlertCmd() {
        String serviceUUID;
        String charactUUID;
        // Both UUIDs follow supportNutProtocol(): Nut-protocol tags use the OAuth write-command
        // characteristic, and other tags use the phone-alert service's characteristic.
        serviceUUID = supportNutProtocol() ? ServiceUUID.SERVICE_OAUTH : ServiceUUID.SERVICE_PHONE_ALERT;
        charactUUID = supportNutProtocol() ? ServiceUUID.WRITE_COMMAND : ServiceUUID.PHONE_ALERT;
        NotifyCommand notifyPhoneAlert = createNotifyCmd(1, serviceUUID, charactUUID);
        notifyPhoneAlert.description = "Device notify phone alert";
        return notifyPhoneAlert;
    }

    private ReadCommand createReadDeviceBattery(int cmdId) {
        return createReadCmd(cmdId, ServiceUUID.SERVICE_BATTERY, ServiceUUID.BATTERY_LEVEL);
    }

    private ReadCommand createReadDeviceInfo(int cmdId, String charactUUID) {
        return createReadCmd(cmdId, ServiceUUID.SERVER_DEVICE_INFO, charactUUID);
    }

    private ReadCommand createReadFirmware() {
        ReadCommand readFirmware = createReadDeviceInfo(18, ServiceUUID.FIRMWARE_VERSION);
        readFirmware.description = "Device read firmware";
        return readFirmware;
    }

    private ReadCommand createReadHardware() {
        ReadCommand readHardware = createReadDeviceInfo(17, ServiceUUID.HARDWARE_VERSION);
        readHardware.description = "Device read hardware";
        return readHardware;
    }

    private WriteCommand createWriteOAuth(int cmdId, String charactUUID, byte[] value) {
        return createWriteCmd(cmdId, ServiceUUID.SERVICE_OAUTH, charactUUID, value);
    }

    public WriteCommand createWriteOAuthPassword(byte[] password) {
        // The frame is 17 bytes: 0x04, then the first 16 password bytes. The password must hold at
        // least 16 bytes or arraycopy throws; bytes beyond the 16th are ignored.
        byte[] command = new byte[17];
        command[0] = 0x04;
        System.arraycopy(password, 0, command, 1, 16);
        // Sent as command 38 on the OAuth password characteristic.
        WriteCommand writeCommand = createWriteOAuth(38, ServiceUUID.OAUTH_WRITE_PWD, command);
        writeCommand.description = "Device write oauth password";
        return writeCommand;
    }

    private WriteCommand createFindDevice(boolean isOAuth, boolean isFind) {
        String serviceUUID = isOAuth ? ServiceUUID.SERVICE_OAUTH : ServiceUUID.SERVICE_IMMEDIATE_ALERT;
        String charactUUID = isOAuth ? ServiceUUID.WRITE_COMMAND : ServiceUUID.IMMEDIATE_ALERT_LEVEL;
        // Command id 34 with an empty payload.
        WriteCommand writeCommand = createWriteCmd(34, serviceUUID, charactUUID, new byte[]{});
        writeCommand.description = isFind ? "Find Device Start" : "Find Device Stop ";
        return writeCommand;
    }

    private WriteCommand createDeviceAlert(boolean onOff) {
        String serviceUUID = supportNutProtocol() ? ServiceUUID.SERVICE_OAUTH : ServiceUUID.SERVICE_IMMEDIATE_ALERT;
        String charactUUID = supportNutProtocol() ? ServiceUUID.WRITE_COMMAND : ServiceUUID.IMMEDIATE_ALERT_LEVEL;
        // Command id 32 with an empty payload, routed the same way as in createFindDevice.
        WriteCommand writeCommand = createWriteCmd(32, serviceUUID, charactUUID, new byte[]{});
        writeCommand.description = onOff ? "Device disconnect alert On" : "Device disconnect alert Off";
        return writeCommand;
    }

    public WriteCommand createWriteAlertTimeCmd(int seconds) {
        // A command is built when the product is unknown or its alert support equals 1. A known
        // product with no alert data, or with another support value, yields null.
        Product product = ProductDataHelper.getInstance().getProductById(getProductId());
        if (product == null || (product.alert != null && product.alert.support == 1)) {
            byte[] cmds = new byte[2];
            // Zero seconds becomes 15. Byte.parseByte needs a value from -128 to 127, so 200
            // seconds throws NumberFormatException; 30 seconds gives the payload {0x25, 30}.
            int time = seconds == 0 ? 15 : seconds;
            cmds[0] = (byte) 0x25;
            cmds[1] = Byte.parseByte(time + "");

            // Unlike createDeviceAlert, the service is always the OAuth one; only the
            // characteristic switches on the protocol.
            String charactUUID = supportNutProtocol() ? ServiceUUID.WRITE_COMMAND : ServiceUUID.OAUTH_WRITE_PWD;
            WriteCommand command = createWriteCmd(33, ServiceUUID.SERVICE_OAUTH, charactUUID, cmds);
            command.description = "Device write alert time";
            return command;
        }
        return null;
    }


    private WriteCommand createWriteRadioConfig(String charactUUID, byte[] data) {
        // Prefixes 0x1a to the data, so {1, 2} becomes {0x1a, 1, 2}, sent as command 35. Empty
        // data yields null.
        if (!TypeConvertUtils.isEmpty(data)) {
            byte[] configs = new byte[data.length + 1];
            configs[0] = 0x1a;
            System.arraycopy(data, 0, configs, 1, data.length);
            WriteCommand command = createWriteOAuth(35, charactUUID, configs);
            command.description = "Device write configs";
            return command;
        }
        return null;
    }

    private WriteCommand createEntryDFUModeCmd() {
        // One-byte payload 20 on the OAuth password characteristic, command id 40.
        byte[] data = {20};
        WriteCommand command = createWriteOAuth(40, ServiceUUID.OAUTH_WRITE_PWD, data);
        command.description = "Device switch dfu mode";
        return command;
    }

    private void executeReadDeviceInfo(ReadCommand readCommand) {
        if (readCommand != null) {
            // Successful reads pass the command id and the read value to onDeviceInfo, so the
            // listener can tell battery, firmware and hardware results apart. Failures are not
            // reported, but status 103 starts service rediscovery. A null command is ignored.
            executeReadCmd(readCommand, 1, new ReadCmdCallback() {
                @Override
                public void onResult(ReadCommand command, int status) {
                    if (status == 0) {
                        if (mDeviceCallback != null) {
                            mDeviceCallback.onDeviceInfo(getAddress(), command.id, command.readValue);
                        }
                    } else {
                        if (status == 103) {
                            retryDiscoverService();
                        }
                    }
                }
            });
        }
    }

    private WriteCommand createSetPairStatue(boolean paired) {
        // Payload 65 marks paired and 66 unpaired; sent as command 41.
        byte[] data = {paired ? (byte) 65 : (byte) 66};
        WriteCommand command = createWriteCmd(41, ServiceUUID.SERVICE_OAUTH, ServiceUUID.WRITE_COMMAND, data);
        command.description = "Device write set pair status";
        return command;
    }

    private void executePairingStatus(boolean paired, final DeviceResultCallback callback) {
        WriteCommand command = createSetPairStatue(paired);
        // Reduces the write status to success for 0 and to failure code 257 for anything else.
        executeWriteCmd(command, 0, new WriteCmdCallback() {

            @Override
            public void onResult(WriteCommand command, int status) {
                if (callback != null) {
                    if (status == 0) {
                        callback.onSuccess(getAddress());
                    } else {
                        callback.onFailure(getAddress(), 257);
                    }
                }
            }
        });
    }
}
