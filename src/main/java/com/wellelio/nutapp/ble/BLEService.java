/*
 * Acts as a bound Android service that owns all tracker BLE connections: clients talk to it
 * through a Messenger, and IncomingHandler hands each Message to handleMessage, which dispatches
 * scan, cache, pairing, timeout and device-control requests. Repeating scans from CentralManager
 * feed processScannedDevice, and each finished scan tries to connect the next device; controllers
 * report back through the DeviceCallback methods, which rebroadcast results as Messages to every
 * registered client. A state lock set in onConnectStart and cleared in onConnectFinish makes
 * doConnect refuse new attempts while one is in progress. Disconnect alerts wait on a scheduled
 * executor for a per-device delay that adapts to how fast the device reappears, and an optional
 * smart-alert path picks the alert level from stored Wi-Fi and GPS statistics.
 */
package com.wellelio.nutapp.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.SimpleArrayMap;
import androidx.lifecycle.MutableLiveData;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ble.controller.ConnectStateDoctor;
import com.wellelio.nutapp.ble.controller.DeviceController;
import com.wellelio.nutapp.ble.controller.NutDeviceController;
import com.wellelio.nutapp.ble.controller.NutaleDeviceController;
import com.wellelio.nutapp.ble.controller.ServiceUUID;
import com.wellelio.nutapp.ble.controller.callback.DeviceCallback;
import com.wellelio.nutapp.ble.controller.callback.DeviceResultCallback;
import com.wellelio.nutapp.ble.controller.command.BLECommand;
import com.wellelio.nutapp.ble.controller.command.ReadCommand;
import com.wellelio.nutapp.ble.controller.command.WriteCmdCallback;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;
import com.wellelio.nutapp.ble.controller.oauth.OAuthResult;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;
import com.wellelio.nutapp.entity.ScannedDevice;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.RssiUtils;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Controllers are built with this service as their DeviceCallback, so every connect, OAuth, RSSI
 * and device-info event arrives here. All work reached through handleMessage runs on the thread of
 * the Handler created in onCreate.
 */
public class BLEService extends Service implements DeviceCallback {

    /**
     * Created lazily by getBleLog and released in onDestroy; always read it through getBleLog.
     */
    private BleLog mBleLog;

    /**
     * Milliseconds armed by setConnectTimeoutMsg when a non-auto connect starts; when
     * MSG_DELAY_CONNECT_TIMEOUT fires, the controller is disconnected and clients get a
     * connect-fail message.
     */
    public static final int TIMEOUT_CONNECT_DEVICE = 30000;

    /**
     * Milliseconds delayStartScheduleScan waits before scanning again, used after Bluetooth turns
     * on, after a restart request and after a bound device's connect finishes with nothing else to
     * connect.
     */
    public static final int INTERVAL_DELAY_RESTART_SCAN = 2000;

    /**
     * Milliseconds between a disconnect and the MSG_DELAY_AUTO_CONNECT message that makes
     * doAutoConnect retry that address.
     */
    public static final int DELAY_AUTO_CONNECT_DEVICE = 2000;

    /**
     * Thresholds in seconds. A reconnect within 30 s or a scan hit within 5 s of a disconnect
     * lengthens the alert delay. MIN is the 3 s step and floor, and MAX is the 30 s ceiling.
     */
    public final static int ALARM_PUNISH_CONNECT_THRESHOLD = 30;
    public final static int ALARM_PUNISH_SCAN_THRESHOLD = 5;
    public final static int ALARM_PUNISH_FACTOR = 2;
    public final static int ALARM_PUNISH_MIN = 3;
    public final static int ALARM_PUNISH_MAX = 30;

    /**
     * Created in onCreate. It receives client messages and also carries the service's own delayed
     * messages (scan restarts, connect timeouts, auto-connects, deferred disconnect checks), so
     * those all run on the same thread as client requests.
     */
    private IncomingHandler mHandler;
    /**
     * Wraps mHandler; its binder is what onBind hands to clients, so client Messages land in
     * IncomingHandler.
     */
    private Messenger mMessenger;

    /**
     * Both managers are created lazily by their getters; go through getDatabaseManager and
     * getDeviceManager rather than reading these fields.
     */
    private DatabaseManager databaseManager;
    private DeviceControllerManager deviceControllerManager;

    /**
     * True from onConnectStart until onConnectFinish, Bluetooth off or close. LiveData.setValue
     * must run on the main thread, which holds because every caller runs on the handler or a
     * controller callback. A value that was never set counts as unlocked.
     */
    private final MutableLiveData<Boolean> mIsStateLocked = new MutableLiveData<>();

    /**
     * Address to pending deferred-disconnect future. Entries are added by addDelayDisconnectMsg
     * and cancelled by removeDelayDisconnectMsg or clearDelayDisconnectMsgHashMap. The initial
     * capacity of 7 matches the max connect count set in onCreate.
     */
    private SimpleArrayMap<String, ScheduledFuture> mDelayDisconnectMsgMap = new SimpleArrayMap<>(7);

    /**
     * Controller of a device being paired that is not yet in the device manager. Most callbacks
     * fall back to it when no bound controller matches. It moves into the manager on a successful
     * bind and is cleared when its device disconnects.
     */
    private DeviceController mNewDeviceController;
    /**
     * Device ids of supported but unbound devices seen during the current scan. Key and value are
     * the same id, so the map works as a set and repeats collapse. It is drained and cleared in
     * onScanFinished.
     */
    private Map<String, String> mFoundDevices;

    /**
     * Reply Messengers of registered clients. Every broadcast goes to each entry, and entries
     * whose send throws are dropped. A Messenger registered twice is held twice, and one
     * unregister removes only one of the copies.
     */
    private List<Messenger> mClients = new LinkedList<>();
    /**
     * Chooses the background or foreground scan interval in getScanConfig; set by
     * MSG_IS_BACKGROUND_RUNNING.
     */
    private boolean isBackgroundRunning = false;
    /**
     * Set when DCMD_READ_RSSI starts a read for a bound device and cleared in onDeviceRSSI, so
     * only one such read is outstanding.
     */
    private boolean isBusyReadRSSI = false;
    /**
     * When true, tryToSendDisconnectMsg passes alerts through smartAlertDecisionStrategy instead
     * of sending a plain level-0 alert.
     */
    private boolean isSmartAlertOpen = false;

    /**
     * Runs DelaySendDisconnectMsgRunnable tasks. It is shut down and nulled in onDestroy, and
     * getScheduledExecutorService recreates it if it is needed again.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(8);

    /**
     * Collects per-device connect, disconnect, OAuth and scan diagnostics; MSG_UPLOAD_STATE_DOCTOR
     * serializes it for clients.
     */
    private ConnectStateDoctor mConnectStateDoctor;


    public BLEService() {
    }


    /**
     * Dispatches on msg.what. Cases that read the Bundle skip quietly when data is null, except
     * the pair request, which logs a warning first. Unknown codes are ignored.
     */
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {

            case MessageConst.MSG_REGISTER:
                // LinkedList keeps duplicates, so a repeated register gets each broadcast twice
                // until it unregisters twice.
                mClients.add(msg.replyTo);
                break;

            case MessageConst.MSG_UNREGISTER:
                mClients.remove(msg.replyTo);
                break;

            case MessageConst.MSG_STOP_BLE_SERVICE:
                closeBLEService();
                break;

            case MessageConst.MSG_BLUETOOTH_STATE_CHANGED:
                // When Bluetooth turns on, scanning restarts after 2 s and bound devices are
                // auto-connected. When it turns off, the lock is cleared, because a connect in
                // progress may never reach onConnectFinish and doConnect would otherwise refuse
                // every later attempt. All links are then dropped.
                if (data != null) {
                    boolean enable = data.getBoolean(MessageConst.KEY_EXTRA_STATE);
                    if (enable) {
                        delayStartScheduleScan(INTERVAL_DELAY_RESTART_SCAN);
                        getDeviceManager().executeAutoConnect();
                    } else {
                        stopScheduledScan();
                        setStateLocked(false);
                        CentralManager.getInstance().disconnectAllDevice();
                    }
                    getBleLog().i("BleStateChanged:%s", enable);
                }
                break;

            case MessageConst.MSG_IS_BACKGROUND_RUNNING:
                // startScheduleScan runs at once so the new interval from getScanConfig takes
                // effect; for example, switching to foreground changes the repeat from minutes to
                // 6 s.
                if (data != null) {
                    isBackgroundRunning = data.getBoolean(MessageConst.KEY_EXTRA_STATE);
                    startScheduleScan();
                    getBleLog().i("BackgroundRun:%s", isBackgroundRunning);
                }
                break;

            case MessageConst.MSG_UPDATE_CACHE_CONTROLLER:
                if (data != null) {
                    String[] deviceIds = data.getStringArray(MessageConst.KEY_DEVICE_ID_ARRAY);
                    int[] productIds = data.getIntArray(MessageConst.KEY_PRODUCT_ID_ARRAY);
                    long[] updateTimes = data.getLongArray(MessageConst.KEY_UPDATE_TIME_ARRAY);

                    // The three arrays are parallel, with one device per index. If any is missing
                    // or empty, or their lengths differ, the whole message is dropped; for
                    // example, 3 ids, 3 product ids and 2 times does nothing. The return leaves
                    // handleMessage, which has the same effect as break here.
                    if (deviceIds == null || deviceIds.length <= 0 ||
                            productIds == null || productIds.length <= 0 ||
                            updateTimes == null || updateTimes.length <= 0 ||
                            (deviceIds.length != productIds.length) || (productIds.length != updateTimes.length)) {
                        return;
                    }

                    List<ScannedDevice> deviceDataList = new ArrayList<>();
                    for (int i = 0; i < deviceIds.length; i++) {
                        // A ScannedDevice built with no scan result, used only to carry the
                        // address, product id and update time into updateDeviceController.
                        ScannedDevice deviceData = new ScannedDevice(null);
                        deviceData.address = BleUtil.deviceIdToAddress(deviceIds[i]);
                        deviceData.productId = productIds[i];
                        deviceData.updateTime = updateTimes[i];
                        deviceDataList.add(deviceData);
                    }
                    updateDeviceController(deviceDataList);
                }
                break;

            case MessageConst.MSG_DELETE_CACHE_CONTROLLER:
                // Converts the device id to an address and disconnects and forgets that
                // controller; an id with no matching controller does nothing.
                if (data != null) {
                    String deviceId = data.getString(MessageConst.KEY_DEVICE_ID);
                    String address = BleUtil.deviceIdToAddress(deviceId);
                    deleteDeviceController(address);
                }
                break;

            case MessageConst.MSG_RESTART_SCHEDULE_SCAN:
                // A restart request is ignored while a scan is already running, so repeated
                // requests do not stack scans.
                if (!CentralManager.getInstance().isScanning()) {
                    delayStartScheduleScan(INTERVAL_DELAY_RESTART_SCAN);
                }
                break;

            case MessageConst.MSG_REFRESH_CONNECT_STATE:
                refreshDeviceConnectionState();
                break;

            case MessageConst.MSG_UPDATE_SMART_ALERT_SETTING:
                if (data != null) {
                    isSmartAlertOpen = data.getBoolean(MessageConst.KEY_EXTRA_STATE);
                    getBleLog().i("Update SmartAlert %s", isSmartAlertOpen);
                }
                break;

            case MessageConst.MSG_DEVICE_CONTROL_REQUEST:
                deviceControlConsumer(data);
                break;

            case MessageConst.MSG_DEVICE_PAIR_REQUEST: {
                if (data == null) {
                    Timber.w("Message device pair request, data is null.");
                    return;
                }

                // The pairing candidate comes from the Bundle, not from a scan. Any earlier
                // mNewDeviceController is replaced without being disconnected, and the connect
                // goes through doConnect, which does nothing while the state lock is held.
                String deviceName = data.getString(MessageConst.KEY_DEVICE_NAME);
                int rssi = data.getInt(MessageConst.KEY_DEVICE_RSSI);
                String address = data.getString(MessageConst.KEY_DEVICE_ADDRESS);
                int productId = data.getInt(MessageConst.KEY_PRODUCT_ID);
                int pairingStatus = data.getInt(MessageConst.KEY_PAIR_STATUS);

                Peripheral peripheral = CentralManager.getInstance().retrievePeripheral(address);
                mNewDeviceController = new NutDeviceController(peripheral, this);
                mNewDeviceController.setDeviceName(deviceName);
                mNewDeviceController.setRSSI(rssi);
                mNewDeviceController.setProductId(productId);
                mNewDeviceController.setPairingStatus(pairingStatus);

                getBleLog().i("Pair New: %s(%d)", address, productId);
                doConnect(mNewDeviceController);
            }
            break;

            case MessageConst.MSG_DELAY_AUTO_CONNECT:
                if (data != null) {
                    String address = data.getString(MessageConst.KEY_DEVICE_ADDRESS);
                    doAutoConnect(address);
                }
                break;

            case MessageConst.MSG_DELAY_CONNECT_TIMEOUT:
                // The timeout message carries its address. A bound controller is tried first, then
                // the pending new device if the addresses match. If the device has since been
                // forgotten, nothing happens.
                if (data != null) {
                    String address = data.getString(MessageConst.KEY_DEVICE_ADDRESS);
                    DeviceController timeoutController = getDeviceManager().get(address);
                    if (timeoutController == null && mNewDeviceController != null &&
                            address != null && address.equals(mNewDeviceController.getAddress())) {
                        timeoutController = mNewDeviceController;
                    }
                    if (timeoutController != null) {
                        Timber.e("Connect timeout, device=%s", timeoutController.getAddress());
                        // The fail message's status is the timeout message code itself, not a GATT
                        // status, so clients can tell a timeout from a link error. The disconnect
                        // then goes through the normal onDisconnected path.
                        sendConnectFailMessage(address, msg.what);

                        getBleLog().i("ConnectTimeout: %s", timeoutController.getAddress());
                        setCSDoctorConnected(address, "Timeout");
                        timeoutController.disconnectDevice(BluetoothGatt.GATT_SUCCESS);
                    }
                }
                break;

            // Sent from the executor thread by DelaySendDisconnectMsgRunnable, so the alert
            // decision runs on the handler thread.
            case MessageConst.MSG_DELAY_SEND_DISCONNECT:
                if (data != null) {
                    String address = data.getString(MessageConst.KEY_DEVICE_ADDRESS);
                    tryToSendDisconnectMsg(address);
                }
                break;

            case MessageConst.MSG_UPLOAD_STATE_DOCTOR:
                // The doctor is synced with the current controllers before buildInfo, so the
                // report reflects devices that are known now; the result goes out under
                // KEY_EXTRA_RESULT.
                if (mConnectStateDoctor != null) {
                    mConnectStateDoctor.syncState4DeviceManager(getDeviceManager());
                    Message connectStateMsg = obtainDefaultMsg(null, MessageConst.MSG_UPLOAD_STATE_DOCTOR);
                    connectStateMsg.getData().putString(MessageConst.KEY_EXTRA_RESULT, mConnectStateDoctor.buildInfo());
                    sendMessageToClients(connectStateMsg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called only from the handler thread or controller callbacks, as LiveData.setValue requires
     * the main thread.
     */
    private void setStateLocked(boolean bLocked) {
        mIsStateLocked.setValue(bLocked);
        getBleLog().d("StateLockChanged: %s", bLocked);
    }

    /**
     * An unset LiveData value (null) counts as unlocked.
     */
    private boolean isLockedState() {
        return mIsStateLocked.getValue() != null && mIsStateLocked.getValue();
    }

    /**
     * A device counts as bound exactly when the device manager holds a controller for it; an empty
     * address is never bound.
     */
    private boolean isBoundDevice(String address) {
        return !TextUtils.isEmpty(address) && getDeviceManager().get(address) != null;
    }


    /**
     * Any exception from converting the address or querying the database gives null, which callers
     * treat as "no Nut record".
     */
    private Nut queryNutByAddress(String address) {
        try {
            String deviceId = BleUtil.addressToDeviceId(address);
            return getDatabaseManager().queryNutByDeviceId(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Stops scanning, drops every controller and the CentralManager, cancels pending disconnect
     * alerts and unlocks. Unlike onDestroy, it leaves the executor and handler running. Because
     * CentralManager.init is called only in onCreate, scanning after this depends on what
     * CentralManager does after destroy.
     */
    private void closeBLEService() {
        stopScheduledScan();
        closeDeviceControllers();
        clearDelayDisconnectMsgHashMap();
        setStateLocked(false);
        BlePrefUtil.clear(this);
        getBleLog().i("Close bleService.");
    }

    /**
     * Records the phone's current SSID as a TYPE_CONNECT Wi-Fi region each time a device's alert
     * delay is lengthened.
     */
    private void saveSmartRegionWiFi() {
        SmartRegionWiFi smartRegionWiFi = new SmartRegionWiFi(SmartRegionWiFi.TYPE_CONNECT, "", GeneralUtil.getCurrentSSID(this));
        getDatabaseManager().insertSmartRegionWiFi(smartRegionWiFi);
    }

    /**
     * A delay of 18 s or less grows by 6, a larger one by 3, and the result is capped at 30. For
     * example 9 becomes 15, 18 becomes 24, 24 becomes 27, and 28 becomes 31, which is capped to
     * 30. Each increase also stores a Wi-Fi region row.
     */
    private void increaseDelayAlarmTime(DeviceController deviceController) {
        if (deviceController != null) {
            float delayTime = deviceController.getDelayAlarmTime() <= 18 ?
                    (deviceController.getDelayAlarmTime() + 6) :
                    (deviceController.getDelayAlarmTime() + ALARM_PUNISH_MIN);
            delayTime = delayTime >= ALARM_PUNISH_MAX ? ALARM_PUNISH_MAX : delayTime;
            deviceController.setDelayAlarmTime((int) delayTime);
            saveSmartRegionWiFi();
        }
    }

    /**
     * The mirror of increase: a delay of 18 s or less shrinks by 3, a larger one by 6, with a
     * floor of 3. For example 24 becomes 18, 18 becomes 15, and 5 becomes 2, which is raised back
     * to 3.
     */
    private void decreaseDelayAlarmTime(DeviceController deviceController) {
        if (deviceController != null) {
            float delayTime = deviceController.getDelayAlarmTime() <= 18 ?
                    (deviceController.getDelayAlarmTime() - ALARM_PUNISH_MIN) :
                    (deviceController.getDelayAlarmTime() - 6);
            delayTime = delayTime <= ALARM_PUNISH_MIN ?
                    ALARM_PUNISH_MIN : delayTime;
            deviceController.setDelayAlarmTime((int) delayTime);
        }
    }

    /**
     * Stamps the scan time on the controller and in the stored DeviceStatus. A scan hit less than
     * 5 s after the last disconnect lengthens the alert delay: a disconnect at 10,000 ms and a
     * scan at 13,000 ms differ by 3,000, which is below 5,000, so the delay grows.
     */
    private void setDetectedTimeAndAdjustDelayAlarm(DeviceController deviceController) {
        if (deviceController != null) {
            long scannedTime = System.currentTimeMillis();
            deviceController.setDetectedTime(scannedTime);
            updateDeviceStatusScannedTime(deviceController.getAddress(), scannedTime);

            long scannedTimeFlag = deviceController.getDetectedTime();
            long disconnectTimeFlag = deviceController.getDisconnectTime();
            // The >= guard skips scans that happened before the most recent disconnect, which
            // would otherwise give a negative gap and always count as quick.
            if (scannedTimeFlag >= disconnectTimeFlag &&
                    (scannedTimeFlag - disconnectTimeFlag) < (ALARM_PUNISH_SCAN_THRESHOLD * 1000)) {
                increaseDelayAlarmTime(deviceController);
            }
        }
    }

    //处理连接成功时间，并且动态调整延时时间
    private void setConnectedTimeAndAdjustDelayAlarm(DeviceController deviceController) {
        // A reconnect at most 30,000 ms after the last disconnect lengthens the delay, and a later
        // one shortens it. For example, a reconnect 20 s after dropping increases it, while one
        // after 45 s decreases it. If the connect time is not after the disconnect time, nothing
        // changes.
        if (deviceController != null) {
            long connectedTime = System.currentTimeMillis();
            deviceController.setConnectedTime(connectedTime);
            updateDeviceStatusConnectedTime(deviceController.getAddress(), connectedTime);

            long disconnectedTimeFlag = deviceController.getDisconnectTime();
            if (connectedTime > disconnectedTimeFlag) {
                if ((connectedTime - disconnectedTimeFlag) <= (ALARM_PUNISH_CONNECT_THRESHOLD * 1000)) {
                    increaseDelayAlarmTime(deviceController);
                } else {
                    decreaseDelayAlarmTime(deviceController);
                }
            }
        }
    }

    /**
     * Static so it holds only the Handler and address, not the service. It does no alert work
     * itself; it posts MSG_DELAY_SEND_DISCONNECT so the decision runs on the handler thread.
     */
    static private class DelaySendDisconnectMsgRunnable implements Runnable {

        private final Handler mHandler;
        private final String mAddress;

        public DelaySendDisconnectMsgRunnable(Handler handler, String address) {
            mHandler = handler;
            mAddress = address;
        }

        @Override
        public void run() {
            Bundle data = new Bundle();
            data.putString(MessageConst.KEY_DEVICE_ADDRESS, mAddress);

            Message msg = mHandler.obtainMessage();
            msg.setData(data);
            msg.what = MessageConst.MSG_DELAY_SEND_DISCONNECT;
            mHandler.sendMessage(msg);
        }


    }

    //添加断开连接后的延时消息
    private void addDelayDisconnectMsg(String address) {
        // Schedules the deferred disconnect check. The delay is the controller's alert delay in
        // seconds times 1000 (15 gives 15,000 ms), or 9,000 ms when the address has no controller.
        // The future is stored under the address so a reconnect can cancel it.
        DelaySendDisconnectMsgRunnable runnable = new DelaySendDisconnectMsgRunnable(mHandler, address);
        ScheduledExecutorService executorService = getScheduledExecutorService();

        if (executorService != null) {
            DeviceController deviceController = getDeviceManager().get(address);
            int delayTime = deviceController != null ?
                    (deviceController.getDelayAlarmTime() * 1000) :
                    9000;

            ScheduledFuture delayMsgFuture = executorService
                    .schedule(runnable, delayTime, TimeUnit.MILLISECONDS);
            mDelayDisconnectMsgMap.put(address, delayMsgFuture);

            getBleLog().i("DelayTime %s %s", delayTime, address);
        }
    }

    //移除延时信息
    private void removeDelayDisconnectMsg(String address) {
        // Cancels with interruption and forgets the pending check for this address; it does
        // nothing if none is pending. Called on reconnect and at the start of every deferred
        // check.
        ScheduledFuture delayMsgFuture = mDelayDisconnectMsgMap.get(address);
        if (delayMsgFuture != null) {
            delayMsgFuture.cancel(true);
            mDelayDisconnectMsgMap.remove(address);

            getBleLog().i("Remove Disconnect Msg %s", address);
        }
    }

    /**
     * Runs when the alert delay expires. It first clears the map entry, so the decision below is
     * the only pending work for the address.
     */
    private void tryToSendDisconnectMsg(String address) {
        removeDelayDisconnectMsg(address);

        DeviceController deviceController = getDeviceManager().get(address);
        if (deviceController != null) {
            // If the device was seen by a scan after both its last disconnect and its last
            // connect, it is treated as nearby: no alert is sent and the check is re-armed for
            // another delay.
            if (deviceController.getDetectedTime() > deviceController.getDisconnectTime() &&
                    deviceController.getDetectedTime() > deviceController.getConnectedTime()) {
                addDelayDisconnectMsg(address);

                Timber.d("Disconnect time %ds, Device was scanned", deviceController.getDelayAlarmTime());
                getBleLog().i("disconnected %ds，scanned", deviceController.getDelayAlarmTime());

            } else if (deviceController.isConnected()) {
                getBleLog().i("disconnected %ds，connected", deviceController.getDelayAlarmTime());
                Timber.d("Disconnect time %ds，Device was connected", deviceController.getDelayAlarmTime());
            } else {

                Timber.d("Disconnect time %ds，Device was disconnected, need to alert.", deviceController.getDelayAlarmTime());
                getBleLog().i("disconnected %ds，alert", deviceController.getDelayAlarmTime());
                // The device is neither scanned since dropping nor connected, so an alert goes
                // out. The smart path is used only when enabled and a stored status has a positive
                // latest location time; otherwise a plain alert of level 0 is sent.
                DeviceStatus deviceStatus = retrieveDeviceStatusWithAddress(address);
                if (isSmartAlertOpen && deviceStatus != null && deviceStatus.latestLatLngTime > 0) {
                    getBleLog().i("SmartAlert start");
                    smartAlertDecisionStrategy(deviceController, deviceStatus);
                } else {
                    sendDisconnectMessage(address, 0);
                }
            }
        }
    }

    /**
     * Chooses alert level 0 or 1 from GPS and Wi-Fi statistics and how long ago the previous
     * location fix was. The current and previous positions are reduced to region keys, and null
     * SSIDs become empty strings so the comparisons below do not need null checks.
     */
    private void smartAlertDecisionStrategy(DeviceController deviceController, DeviceStatus deviceStatus) {
        if (deviceController != null && deviceStatus != null) {
            String latestRegion = SmartRegionGPS.compactKeyWithLatLng(deviceStatus.latestLatitude, deviceStatus.latestLongitude);
            String region = SmartRegionGPS.compactKeyWithLatLng(deviceStatus.latitude, deviceStatus.longitude);
            String field = TextUtils.isEmpty(deviceStatus.ssid) ? "" : deviceStatus.ssid;
            String latestField = TextUtils.isEmpty(deviceStatus.latestSSID) ? "" : deviceStatus.latestSSID;

            List<PercentResult> wifiPercentResults;
            List<PercentResult> gpsPercentResults;
            int regionPercentValue = 0;
            int regionPercentIndex = -1;
            int regionPercentSize = 0;
            int fieldPercentValue = 0;
            int fieldPercentIndex = -1;
            int fieldPercentSize = 0;

            // 处理自适应GPS计算百分比
            gpsPercentResults = getDatabaseManager().getSmartRegionGPSDao().retrievePercent();
            // Scans the GPS percent list for the region key of the current position. The loop does
            // not break, so the last matching entry with a non-negative percent wins and its
            // position is kept as the index; no match leaves index -1 and value 0.
            if (gpsPercentResults != null) {
                regionPercentSize = gpsPercentResults.size();
                for (int i = 0; i < regionPercentSize; i++) {
                    PercentResult percentResult = gpsPercentResults.get(i);
                    if ((percentResult != null) &&
                            (percentResult.field != null) &&
                            percentResult.field.equals(region) &&
                            (percentResult.percent >= 0)) {
                        regionPercentValue = percentResult.percent;
                        regionPercentIndex = i;
                    }
                }
            }

            // 处理自适应WiFi计算百分比
            wifiPercentResults = getDatabaseManager().getSmartRegionWiFiDao().retrievePercent();
            // Same search over the Wi-Fi percent list using the SSID stored at disconnect. An
            // empty SSID can match an entry whose field is the empty string.
            if (wifiPercentResults != null) {
                fieldPercentSize = wifiPercentResults.size();
                for (int i = 0; i < fieldPercentSize; i++) {
                    PercentResult percentResult = wifiPercentResults.get(i);
                    if ((percentResult != null) &&
                            (percentResult.field != null) &&
                            percentResult.field.equals(field) &&
                            (percentResult.percent >= 0)) {
                        fieldPercentValue = percentResult.percent;
                        fieldPercentIndex = i;
                    }
                }
            }

            boolean bWiFi = false;
            boolean bGPS = false;
            boolean bSameWiFi = false;
            boolean bSameGPS = false;
            long duration = 0;

            // Wi-Fi counts as familiar only if the list has more than 2 entries, the match is
            // among the first three (index 0 to 2) and its percent is at least 25. For example, a
            // list of 5 with a match at index 1 and 40 percent qualifies, while a match at index 3
            // does not.
            if (fieldPercentSize > 2 && fieldPercentIndex >= 0 && fieldPercentIndex <= 2 && fieldPercentValue >= 25) {
                bWiFi = true;
            }

            // GPS counts as familiar only if the list has more than 5 entries, the match is at
            // index 0 to 5 and its percent is at least 15; a list of exactly 5 entries never
            // qualifies.
            if (regionPercentSize > 5 && regionPercentIndex >= 0 && regionPercentIndex <= 5 && regionPercentValue >= 15) {
                bGPS = true;
            }

            // Same-Wi-Fi needs a non-empty SSID equal to the previous one; updateDeviceStatusSSID
            // shifts the old ssid into latestSSID at each disconnect, so this compares the last
            // two disconnects.
            if (!TextUtils.isEmpty(field) && field.equals(latestField)) {
                bSameWiFi = true;
            }

            if (region.equals(latestRegion)) {
                bSameGPS = true;
            }

            // Milliseconds between the current location fix time and the previous one. Zero or
            // negative values fall into the "else" branch of every tier and keep level 0.
            duration = deviceStatus.latLngTime - deviceStatus.latestLatLngTime;

            int alertLevel = 0;
            // In each tier the first disjunct implies the second, so the tier depends only on
            // bSameGPS and bGPS: same and familiar, different but familiar, or different and
            // unfamiliar. Level 1 requires the duration to fit the tier window of 3,600,000,
            // 7,200,000 or 300,000 ms. For example, same familiar region with 1,800,000 ms gives
            // 1, and with 5,000,000 ms gives 0. Same region but unfamiliar matches no tier and
            // sends 0.
            if ((bSameWiFi && bWiFi && bSameGPS && bGPS) || (bSameGPS && bGPS)) {
                //一
                if (duration > 0 && duration <= 3600000L) {
                    alertLevel = 1;
                    getBleLog().i("一<2H 无铃有振");
                } else {
                    getBleLog().i("一>2H 有铃有振");
                }

            } else if ((!bSameWiFi && bWiFi && !bSameGPS && bGPS) || (!bSameGPS && bGPS)) {
                //二
                if (duration > 0 && duration <= 7200000L) {
                    alertLevel = 1;
                    getBleLog().i("二<5H 无铃有振");
                } else {
                    getBleLog().i("二>5H 有铃有振");
                }

            } else if ((!bSameWiFi && !bWiFi && !bSameGPS && !bGPS) || (!bSameGPS && !bGPS)) {
                //三
                if (duration > 0 && duration <= 300000L) {
                    alertLevel = 1;
                    getBleLog().i("三<5M 无铃有振");
                } else {
                    getBleLog().i("三>5M 有铃有振");
                }
            }

            sendDisconnectMessage(deviceController.getAddress(), alertLevel);
        }
    }

    /**
     * Cancels every pending deferred check, interrupting any that are running, and then empties
     * the map; it runs on close and destroy.
     */
    private void clearDelayDisconnectMsgHashMap() {
        int size = mDelayDisconnectMsgMap.size();
        for (int i = 0; i < size; i++) {
            ScheduledFuture value = mDelayDisconnectMsgMap.valueAt(i);
            value.cancel(true);
        }
        mDelayDisconnectMsgMap.clear();
    }

    /**
     * Posts a one-shot scan start on the handler. Before onCreate there is no handler and nothing
     * happens. Repeated calls queue repeated starts, and onDestroy removes any still waiting.
     */
    private void delayStartScheduleScan(int delay) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScheduleScan();
                }
            }, delay);
        }
    }

    /**
     * Each scan lasts 8 s in low-latency mode with the shared filter config. The repeat interval
     * is 300,000 ms when the manager reports actively disconnected devices and 900,000 ms
     * otherwise.
     */
    private ScanRuleConfig getScanConfig() {
        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();

        int interval;
        if (getDeviceManager().isActiveDisconnectDevices()) {
            interval = 300 * 1000;
        } else {
            interval = 15 * 60 * 1000;
        }

        // In the foreground the interval is always 6,000 ms, whatever the disconnect state; for
        // example, foreground with nothing disconnected still rescans every 6 s.
        if (!isBackgroundRunning) {
            interval = 6 * 1000;
        }

        builder.setScanDuration(8 * 1000L);
        builder.setScanInterval(interval);
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setScanFilterConfigs(BleUtil.getScanFilterConfig(true));
        return builder.build();
    }

    /**
     * Starts a repeating scan. Hits go to processScannedDevice one at a time, and each finished
     * round may start a connection, uploads unbound finds and stamps the time that
     * monitorServiceTerminated checks on the next start.
     */
    private void startScheduleScan() {
        ScanRuleConfig scanRuleConfig = getScanConfig();
        Timber.d("Scan start scanRuleConfig = %s", scanRuleConfig);

        CentralManager.getInstance().startScan(true, scanRuleConfig, new ScanCallback() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onScanning(ScanDevice scanDevice) {
                processScannedDevice(scanDevice);
            }

            @Override
            public void onScanFinished(List<ScanDevice> scanDeviceList) {
                // If a connection was started, scanning stops until onConnectFinish restarts it;
                // otherwise the repeating scan continues.
                if (connectNextDevice()) {
                    stopScheduledScan();
                }
                executeUploadFoundDevice();
                // Uses elapsedRealtime (time since boot), so monitorServiceTerminated compares it
                // with the same clock.
                BlePrefUtil.saveLatestScannedTime(BLEService.this, SystemClock.elapsedRealtime());
            }

            @Override
            public void onScanFailed(int errorCode) {
                getBleLog().e("ScanFail %d", errorCode);
                setScanStatusDoctorValue(errorCode);
            }
        });
    }


    private void stopScheduledScan() {
        Timber.d("Scan stop ");
        getBleLog().d("Scan Stop");

        CentralManager.getInstance().stopScan();
    }


    /**
     * Advertisements whose name is not a supported device name are dropped before any lookup.
     */
    private void processScannedDevice(ScanDevice scanDevice) {
        ScannedDevice scannedDevice = new ScannedDevice(scanDevice);
        if (!scannedDevice.isSupportedDeviceName()) {
            return;
        }
        classifyProcessDevice(scannedDevice);
    }

    /**
     * Sorts a supported advertisement into three cases. A DFU-mode advertisement marks a known Nut
     * as state 7. A bound device updates its controller and timing. Anything else is recorded as a
     * found device for the location upload.
     */
    private void classifyProcessDevice(ScannedDevice scannedDevice) {
        boolean isBoundDevice = isBoundDevice(scannedDevice.getAddress());
        if (scannedDevice.isDfuModeService()) {
            String address = scannedDevice.getAddress();
            Nut nut = queryNutByAddress(address);
            // Only a known Nut not already in DFU status is updated, so repeated DFU
            // advertisements do not resend the state and callback.
            if (nut != null && nut.nutStatus != Nut.STATUS_DFU) {
                sendUpdateNutStateMessage(address, 7);

                Bundle dcBundle = DeviceCmdFactory.createDfuModeCallback(
                        BleUtil.addressToDeviceId(address), true);
                sendDeviceControlCallbackMsg(address, dcBundle);
            }

        } else if (isBoundDevice) {
            Nut nut = queryNutByAddress(scannedDevice.getAddress());
            // A bound device advertising normally while stored in DFU status is put back to state
            // 0.
            if (nut != null && nut.nutStatus == Nut.STATUS_DFU) {
                sendUpdateNutStateMessage(scannedDevice.getAddress(), 0);
            }

            DeviceController deviceController = getDeviceManager().get(scannedDevice.getAddress());
            if (deviceController != null) {
                deviceController.setProductId(scannedDevice.productId);
                deviceController.setRSSI(scannedDevice.getRssi());
                deviceController.setPairingStatus(scannedDevice.pairingStatus);
                deviceController.setPairingStatusIssue(scannedDevice.isUnpairStatus());
                setDetectedTimeAndAdjustDelayAlarm(deviceController);
                sendScannedMessage(scannedDevice.getAddress(), scannedDevice.getRssi());
            }

        } else {
            insertFoundDevice(scannedDevice.getAddress());
        }
    }

    /**
     * Returns false for a null controller or empty address, or while the state lock is held;
     * otherwise it starts a non-auto connect and returns that call's result. The distance estimate
     * from RSSI is only logged.
     */
    private boolean doConnect(DeviceController deviceController) {
        if (deviceController == null || TextUtils.isEmpty(deviceController.getAddress())) {
            Timber.w("doConnect fail, param is null.");
            return false;
        }

        double accuracy = RssiUtils.calculateAccuracy(deviceController.getRSSI());
        Timber.i("doConnect %s, lockedState= %s Distance= %f",
                deviceController.getAddress(),
                isLockedState(),
                accuracy);

        if (isLockedState()) {
            return false;
        }
        return deviceController.connectDevice(false);
    }


    /**
     * Asks the manager for its latest detected device. Its RSSI is cleared to 0 before connecting,
     * and the result is true only when doConnect started a connect, which callers use to keep
     * scanning stopped.
     */
    private boolean connectNextDevice() {
        DeviceController nearestDevice = getDeviceManager().getLatestDetectedDevice();
        if (nearestDevice != null) {
            nearestDevice.setRSSI(0);
            return doConnect(nearestDevice);
        }

        return false;
    }

    /**
     * Auto-connects only bound controllers. It does not go through doConnect, so the state lock
     * does not block it, and the non-auto connect steps in onConnecting are skipped.
     */
    private void doAutoConnect(String address) {
        if (TextUtils.isEmpty(address)) {
            Timber.w("doAutoConnect fail, param is null.");
            return;
        }

        DeviceController deviceController = getDeviceManager().get(address);
        if (deviceController != null) {
            Timber.d("Try auto connect, device=%s", address);
            deviceController.connectDevice(true);
        }
    }

    /**
     * Empty addresses, and addresses whose device id converts to empty, are ignored. The map is
     * created on first use.
     */
    private void insertFoundDevice(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        if (mFoundDevices == null) {
            mFoundDevices = new HashMap<>();
        }

        String deviceId = BleUtil.addressToDeviceId(address);
        if (!TextUtils.isEmpty(deviceId)) {
            mFoundDevices.put(deviceId, deviceId);
        }
    }

    /**
     * Sends the collected ids as one location update with isMine false, then clears the map so the
     * next scan round starts empty.
     */
    private void executeUploadFoundDevice() {
        if (mFoundDevices == null || mFoundDevices.isEmpty()) {
            return;
        }

        Set<String> foundDeviceSet = mFoundDevices.keySet();
        if (foundDeviceSet.isEmpty()) {
            return;
        }

        ArrayList<String> foundDeviceList = new ArrayList<>(foundDeviceSet);
        updateDeviceLatestLocation(foundDeviceList, false);
        mFoundDevices.clear();
    }

    /**
     * Empty device ids and any exception from the conversion or query give null; all
     * updateDeviceStatus helpers then do nothing.
     */
    private DeviceStatus retrieveDeviceStatusWithAddress(String address) {
        String nutId;
        try {
            nutId = BleUtil.addressToDeviceId(address);
            if (!TextUtils.isEmpty(nutId)) {
                return getDatabaseManager().retrieveDeviceStatus(nutId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Like the helpers below, this reads the stored DeviceStatus, changes one field and writes it
     * back with insertDeviceStatus; a device with no stored status is left untouched.
     */
    private void updateDeviceStatusScannedTime(String address, long scannedTime) {
        DeviceStatus deviceStatus = retrieveDeviceStatusWithAddress(address);
        if (deviceStatus != null) {
            deviceStatus.scannedTime = scannedTime;
            getDatabaseManager().insertDeviceStatus(deviceStatus);
        }
    }

    private void updateDeviceStatusConnectedTime(String address, long connectedTime) {
        DeviceStatus deviceStatus = retrieveDeviceStatusWithAddress(address);
        if (deviceStatus != null) {
            deviceStatus.connectedTime = connectedTime;
            getDatabaseManager().insertDeviceStatus(deviceStatus);
        }
    }

    private void updateDeviceStatusDisconnectedTime(String address, long disconnectedTime) {
        DeviceStatus deviceStatus = retrieveDeviceStatusWithAddress(address);
        if (deviceStatus != null) {
            deviceStatus.disconnectedTime = disconnectedTime;
            getDatabaseManager().insertDeviceStatus(deviceStatus);
        }
    }

    /**
     * Shifts the current SSID into latestSSID before storing the new one, so the record always
     * holds the SSIDs of the last two disconnects that smartAlertDecisionStrategy compares.
     */
    private void updateDeviceStatusSSID(String address, String ssid) {
        DeviceStatus deviceStatus = retrieveDeviceStatusWithAddress(address);
        if (deviceStatus != null) {
            deviceStatus.latestSSID = deviceStatus.ssid;
            deviceStatus.ssid = ssid;
            getDatabaseManager().insertDeviceStatus(deviceStatus);
        }
    }

    private void updateDeviceStatusFindDeviceTime(String address, long dueTime) {
        DeviceStatus deviceStatus = retrieveDeviceStatusWithAddress(address);
        if (deviceStatus != null) {
            deviceStatus.findDeviceAlertTime = dueTime;
            getDatabaseManager().insertDeviceStatus(deviceStatus);
        }
    }

    /**
     * Locks so doConnect refuses other connects, and stops scanning for the length of the attempt;
     * onConnectFinish undoes both.
     */
    @Override
    public void onConnectStart(String address) {
        setStateLocked(true);
        stopScheduledScan();
    }

    /**
     * Called as a connect begins. It resolves the controller from the manager, falling back to the
     * pending new device; an unknown address only logs nothing.
     */
    @Override
    public void onConnecting(String address, String typeMsg) {
        Timber.i("Device Connect start, device = %s", address);

        DeviceController deviceController = getDeviceManager().get(address);
        deviceController = deviceController == null && mNewDeviceController != null ?
                mNewDeviceController : deviceController;
        if (deviceController != null) {
            // Only manual connects tell clients and get a timeout. Any earlier timeout is removed
            // before the new 30 s one is armed. Queued auto-connect messages for every address are
            // removed, because removeMessages matches only the message code.
            if (!deviceController.isAutoConnect()) {
                sendConnectingMessage(address, deviceController.getRSSI());
                //连接前提，取消所有延迟函数
                connectTimeoutMsgInit();
                setConnectTimeoutMsg(address);//30s未连接，连接超时，进入下一波

                autoConnectMsgInit();
            }

            // Starts a fresh doctor entry with the connect timestamp and records
            // "type-Bound/New-auto"; "Bound" means the manager has the address, so the pending new
            // device shows as New.
            setCSDoctorConnecting(address, CalendarUtils.getTimestamp() + "");
            setCSDoctorDeviceType(address, String.format("%s-%s-%s", typeMsg, getDeviceManager().get(address) != null ? "Bound" : "New", deviceController.isAutoConnect()));
            getBleLog().i("Connecting %s: %s", deviceController.isAutoConnect(), address);
        }
    }


    /**
     * Handles a completed link: it picks the controller (bound, else the pending new device),
     * adjusts the alert delay, chooses the OAuth scheme, starts authentication, checks services
     * and decides whether to tell clients.
     */
    @Override
    public void onConnected(String address) {
        Timber.i("Device Connected, device = %s", address);
        sendConnectStateChangedMessage(address, true);
        getBleLog().i("Connected: %s", address);

        boolean isNewDevice = false;
        DeviceController currDeviceController = getDeviceManager().get(address);
        if (currDeviceController == null && mNewDeviceController != null) {
            currDeviceController = mNewDeviceController;
            isNewDevice = true;
        }

        // Runs before the null check because the method accepts null; the connect time is stamped
        // even for the pending new device.
        setConnectedTimeAndAdjustDelayAlarm(currDeviceController);
        if (currDeviceController != null) {
            // The device is back, so any deferred disconnect check for it is cancelled before it
            // can alert.
            removeDelayDisconnectMsg(address);

            // The checks are tried in order and the first match sets the OAuth type, so this
            // characteristic check takes priority over the advertisement pair status. If none
            // match, the OAuth type is left as it was.
            if (currDeviceController.isContainCharact("7A7A6B6A-0900-3230-3133-4E7574616C65",
                    "FA590001-EDBC-4EE6-8ED5-DDD3EDE4F54B")) {

                Timber.d("Device check contain service uuid is Nutale");
                currDeviceController.setOAuthType(0);

                // Wraps the controller once and stores the wrapper where the original lived
                // (pending slot or manager), so later lookups and commands reach the
                // NutaleDeviceController.
                if (!(currDeviceController instanceof NutaleDeviceController)) {
                    currDeviceController = new NutaleDeviceController(currDeviceController);

                    if (isNewDevice) {
                        mNewDeviceController = currDeviceController;
                    } else {
                        getDeviceManager().put(address, currDeviceController);
                    }
                }
            } else if (currDeviceController.isContainAdvPairStatus()) {
                Timber.d("Device check contain adv pair status is Nut for FMN or GFD");
                currDeviceController.setOAuthType(2);

            } else if (currDeviceController.isContainCharact(ServiceUUID.SERVICE_OAUTH,
                    ServiceUUID.OAUTH_READ_RANDOM)) {

                Timber.d("Device check contain service uuid is Nut Old");
                currDeviceController.setOAuthType(1);

            } else if (currDeviceController.isContainCharact(ServiceUUID.SERVICE_OAUTH,
                    ServiceUUID.WRITE_COMMAND)) {

                Timber.d("Device check contain service uuid is Nut New");
                currDeviceController.setOAuthType(0);
            }

            // Authentication starts right after the type is chosen; its result arrives in
            // onOAuthResult.
            currDeviceController.authDevice();
            setCSDoctorConnected(address, String.format("%s-%s", Boolean.TRUE, CalendarUtils.getTimestamp() + ""));

            boolean isServiceError = false;
            // Missing GATT services are reported to clients as isServiceError in the connected
            // message; a missing private service is only logged and recorded.
            if (!currDeviceController.isDiscoveryServiceSuccess()) {
                Timber.e("Device %s connect success, but service not found.", address);

                getBleLog().e("ServiceError: %s", address);
                setCSDoctorConnected(address, "True-ServiceError");
                isServiceError = true;
            } else if (!currDeviceController.isDiscoveryPrivateService()) {
                Timber.e("Device %s connect success, but private service not found.", address);

                getBleLog().e("PrivateServiceError: %s", address);
                setCSDoctorConnected(address, "True-PrivateServiceError");
            }

            // A new device always gets the connected message. For a bound device, the message goes
            // out only after a disconnect alert was posted; the first connect with no prior alert
            // (NONE) is marked silently, and a repeat connect while already CONNECT is skipped.
            if (isNewDevice) {
                currDeviceController.postedAlertType = DeviceController.POSTED_ALERT_CONNECT;
                sendConnectedMessage(address, isServiceError);
            } else {
                if (currDeviceController.postedAlertType == DeviceController.POSTED_ALERT_DISCONNECT) {
                    sendConnectedMessage(address, isServiceError);
                } else if (currDeviceController.postedAlertType == DeviceController.POSTED_ALERT_NONE) {
                    currDeviceController.postedAlertType = DeviceController.POSTED_ALERT_CONNECT;
                } else {
                    getBleLog().i("Connect Alert has posted");
                }
            }
        }
    }

    @Override
    public void onConnectFail(String address, int status) {
        Timber.i("Device Connect failure, device = %s state = %d", address, status);
        sendConnectFailMessage(address, status);

        setCSDoctorConnected(address, "Failure:" + status);
        getBleLog().e("ConnectError: %s", status);
    }

    /**
     * Records diagnostics, tells clients the link is down and sends the device's own location
     * update before deciding on an alert.
     */
    @Override
    public void onDisconnected(String address, int status) {
        Timber.i("Device Disconnected, device = %s", address);
        setCSDoctorDisconnect(address, String.format("%s-%s", status, CalendarUtils.getTimestamp() + ""));
        sendConnectStateChangedMessage(address, false);
        updateDeviceLatestLocation(BleUtil.addressToDeviceId(address), true);

        getBleLog().i("Disconnect: %s-%d", address, status);

        // A pending new device that drops is forgotten and alerted at once with level 0, with no
        // delay.
        if (mNewDeviceController != null && mNewDeviceController.getAddress().equals(address)) {
            mNewDeviceController = null;
            sendDisconnectMessage(address, 0);
        } else {
            DeviceController deviceController = getDeviceManager().get(address);
            if (deviceController != null) {
                // A delayed alert is armed only if the last posted alert was a connect, so one
                // drop produces at most one disconnect alert until the next connect message.
                if (deviceController.postedAlertType == DeviceController.POSTED_ALERT_CONNECT) {
                    addDelayDisconnectMsg(address);
                } else {
                    getBleLog().i("Disconnect Alert has posted");
                }

                long disconnectedTime = System.currentTimeMillis();
                deviceController.setDisconnectTime(disconnectedTime);
                updateDeviceStatusDisconnectedTime(deviceController.getAddress(), disconnectedTime);
                updateDeviceStatusSSID(deviceController.getAddress(), GeneralUtil.getCurrentSSID(this));
            }
        }

        // Every disconnect, bound or not, queues an auto-connect after 2 s; doAutoConnect ignores
        // addresses with no bound controller.
        setAutoConnectMsg(address);
    }

    /**
     * Forwards the device's tap-to-confirm OAuth prompt to clients as message code 41.
     */
    @Override
    public void onOAuthTapConfirm(String address) {
        Message msg = obtainDefaultMsg(address, 41);
        sendMessageToClients(msg);
    }

    /**
     * A null result is ignored. Code 0 runs the queued routine commands and pushes the current
     * RSSI. Clients see success for any code except -1, and -1 disconnects the device with
     * GATT_FAILURE. Only bound controllers get the routine commands and the disconnect; the
     * pending new device gets only the messages.
     */
    @Override
    public void onOAuthResult(String address, OAuthResult result) {
        if (result != null) {
            Timber.i("DeviceController state OAuth result: %s", result);
            setCSDoctorOAuth(address, result.buildLog());
            sendConnectStateChangedMessage(address, true);

            DeviceController deviceController = getDeviceManager().get(address);
            if (deviceController != null) {
                if (result.code == 0) {
                    offerConnectedRoutineCommand(deviceController);

                    int rssi = deviceController.getRSSI();
                    Bundle dcBundle = DeviceCmdFactory.createReadRSSICallback(
                            BleUtil.addressToDeviceId(address), rssi);
                    sendDeviceControlCallbackMsg(address, dcBundle);
                }
                getBleLog().i("OAuth %s:%s", result.buildLog(), address);
            }
            // For example, code 0 and code 3 both report success, but only code 0 triggers routine
            // commands.
            sendOAuthResultMessage(address, result.code != -1);

            if (deviceController != null && result.code == -1) {
                deviceController.disconnectDevice(BluetoothGatt.GATT_FAILURE);
            }
        }
    }

    /**
     * Ends a connect attempt: the timeout is dropped and the lock released before trying the next
     * device.
     */
    @Override
    public void onConnectFinish(String address) {
        Timber.i("Device Connect finish, device = %s", address);

        connectTimeoutMsgInit();
        setStateLocked(false);
        // Scanning restarts after 2 s only if no further connect began and the address is bound;
        // for the pending new device, the bind result callbacks restart scanning instead.
        if (!connectNextDevice() && getDeviceManager().contains(address)) {
            delayStartScheduleScan(INTERVAL_DELAY_RESTART_SCAN);
        }
    }

    @Override
    public void onFindPhone(String address) {
        Message msg = obtainDefaultMsg(address, MessageConst.MSG_PHONE_ALERT);
        sendMessageToClients(msg);
    }

    /**
     * The busy flag is cleared on every result, failed or not, so the next DCMD_READ_RSSI can
     * issue a read.
     */
    @Override
    public void onDeviceRSSI(String address, int rssi, int status) {
        isBusyReadRSSI = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Bundle dcBundle = DeviceCmdFactory.createReadRSSICallback(
                    BleUtil.addressToDeviceId(address), rssi);
            sendDeviceControlCallbackMsg(address, dcBundle);
        } else {
            getBleLog().e("ReadRssiError: %s", address);
        }
    }

    @Override
    public void onDeviceConfigs(String address, String configs) {
        if (!TextUtils.isEmpty(configs)) {
            sendUpdateRFConfigsMessage(address, configs);
        }
    }

    @Override
    public void onReceiveResponse(String address, byte[] value) {
        Message msg = obtainDefaultMsg(address, MessageConst.MSG_UPDATE_DEBUG_RESPONSE);
        msg.getData().putByteArray("response", value);
        sendMessageToClients(msg);
    }

    /**
     * Routes device info by command id: 784 and 16 carry battery, and 17, 18, 19, 1027 and 1028 go
     * to saveDeviceVersion. Other ids are ignored.
     */
    @Override
    public void onDeviceInfo(String address, int commandId, byte[] value) {
        switch (commandId) {
            case 784:
            case 16:
                String hex = TypeConvertUtils.byteArray2hexString(value);
                Timber.i("Device %s Read Battery %s", address, hex);
                getBleLog().i("Read Battery %s %s", address, hex);
                saveDeviceBattery(address, value);
                break;
            case 17:
            case 18:
            case 19:
            case 1027:
            case 1028:
                saveDeviceVersion(address, commandId, value);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first byte is used. Java bytes are signed, so 0x64 reports 100 while 0xC8 would
     * report -56. A null or empty value is only logged.
     */
    private void saveDeviceBattery(String address, byte[] value) {
        if (value != null && value.length >= 1) {
            int value_int = value[0];
            Timber.i("Device %s battery is %s", address, value_int);
            sendUpdateBatteryMessage(address, value_int);

        } else {
            Timber.e("Device %s battery is invalid", address);
            getBleLog().i("DeviceBattery %s invalid", address);
        }
    }


    /**
     * Decodes the bytes as ASCII. A decode failure or empty text sends nothing. Ids 18 and 1028 go
     * out as firmware, 19 as MN, and 17 and 1027 as hardware.
     */
    private void saveDeviceVersion(String address, int commandId, byte[] value) {
        if (value != null) {
            String info = null;
            try {
                info = new String(value, StandardCharsets.US_ASCII);
                Timber.i("read device info is %s", info);
            } catch (Exception e) {
                Timber.i(e, "parse device info exception");
            }

            if (TextUtils.isEmpty(info)) {
                return;
            }

            switch (commandId) {
                case 18:
                case 1028:
                    sendUpdateFirmwareMessage(address, info);
                    return;
                case 19:
                    sendUpdateMNMessage(address, info);
                    return;
                case 17:
                case 1027:
                    sendUpdateHardwareMessage(address, info);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Adds address and device id to the caller's bundle in place before sending it as
     * MSG_DEVICE_CONTROL_RESPONSE; a null bundle sends nothing.
     */
    private void sendDeviceControlCallbackMsg(String address, Bundle cmdBundle) {
        if (cmdBundle != null) {
            Message msg = Message.obtain(null, MessageConst.MSG_DEVICE_CONTROL_RESPONSE);
            cmdBundle.putString(MessageConst.KEY_DEVICE_ADDRESS, address);
            cmdBundle.putString(MessageConst.KEY_DEVICE_ID, BleUtil.addressToDeviceId(address));
            msg.setData(cmdBundle);
            sendMessageToClients(msg);
        }
    }

    /**
     * Executes one control command from a client. The target is the bound controller for the id's
     * address, or the pending new device only if it is connected and its address matches;
     * isNewDevice marks the latter.
     */
    private void deviceControlConsumer(Bundle data) {
        if (data == null) {
            Timber.e("device control command is null.");
            return;
        }

        int commandCode = DeviceCmdFactory.parseCmdCode(data);
        String nutId = DeviceCmdFactory.parseDeviceId(data);
        String address = BleUtil.deviceIdToAddress(nutId);

        DeviceController deviceController = getDeviceManager().get(address);
        boolean isNewDevice = false;
        if (deviceController == null && mNewDeviceController != null &&
                mNewDeviceController.isConnected() && mNewDeviceController.getAddress() != null) {
            if (!TextUtils.isEmpty(address) && mNewDeviceController.getAddress().equals(address)) {
                deviceController = mNewDeviceController;
                isNewDevice = true;
            }
        }

        switch (commandCode) {
            // pair the newly found device
            case DeviceCmdFactory.DCMD_BIND: {
                // Binding always acts on the pending new device, whatever id the request names.
                // Scanning is stopped for the pairing and restarted on both success and failure.
                if (mNewDeviceController != null) {
                    stopScheduledScan();
                    mNewDeviceController.pairDevice(new DeviceResultCallback() {
                        @Override
                        public void onSuccess(String address) {
                            processBindDeviceResult(address, true);
                            startScheduleScan();
                        }

                        @Override
                        public void onFailure(String address, int status) {
                            processBindDeviceResult(address, false);
                            startScheduleScan();
                        }
                    });
                }
            }
            break;

            // remove device
            case DeviceCmdFactory.DCMD_DELETE: {
                // With pairStatus true, the device is asked to remove its pairing; on success an
                // auto-connect controller is destroyed and then dropped from the manager. With
                // false, the link is only closed and success is reported at once.
                if (deviceController != null) {
                    boolean pairStatus = DeviceCmdFactory.parseBooleanParam(data);
                    if (pairStatus) {
                        DeviceController finalDeviceController = deviceController;
                        deviceController.removeDevice(new DeviceResultCallback() {
                            @Override
                            public void onSuccess(String address) {
                                if (finalDeviceController.isAutoConnect()) {
                                    finalDeviceController.destroyDevice();
                                }
                                processRemoveDeviceResult(address, true);
                            }

                            @Override
                            public void onFailure(String address, int status) {
                                processRemoveDeviceResult(address, false);
                            }
                        });
                    } else {
                        deviceController.disconnectDevice(BluetoothGatt.GATT_SUCCESS);
                        processRemoveDeviceResult(deviceController.getAddress(), true);
                    }
                }
            }
            break;

            // abort device
            case DeviceCmdFactory.DCMD_ABORT_BIND: {
                // Unlike the other commands, abort falls back to the pending new device even when
                // it is not connected or has a different address. The callbacks reuse the nutId
                // from the request rather than the address they receive.
                boolean ignoreErrors = DeviceCmdFactory.parseBooleanParam(data);

                if (deviceController == null && mNewDeviceController != null) {
                    deviceController = mNewDeviceController;
                }

                if (deviceController != null) {
                    if (ignoreErrors) {
                        deviceController.shutdownDevice(new DeviceResultCallback() {
                            @Override
                            public void onSuccess(String address) {
                                Bundle dcBundle = DeviceCmdFactory.createAbortCallback(nutId, true);
                                sendDeviceControlCallbackMsg(address, dcBundle);
                            }

                            @Override
                            public void onFailure(String address, int status) {
                                Bundle dcBundle = DeviceCmdFactory.createAbortCallback(nutId, false);
                                sendDeviceControlCallbackMsg(address, dcBundle);
                            }
                        });
                    } else {
                        deviceController.disconnectDevice(BluetoothGatt.GATT_SUCCESS);
                        Bundle dcBundle = DeviceCmdFactory.createAbortCallback(nutId, true);
                        sendDeviceControlCallbackMsg(address, dcBundle);
                    }
                }
            }
            break;

            // connection operations
            case DeviceCmdFactory.DCMD_ADVANCE_SETTING: {
                // A reply is always sent, with success false when there is no controller or the
                // operation is unknown. Force connect and disconnect always count as success. The
                // other operations need a live link, and some take their result from the
                // controller.
                boolean success = false;

                int operateType = DeviceCmdFactory.parseIntParam(data);
                if (deviceController != null) {
                    boolean isConnected = deviceController.isConnected();

                    switch (operateType) {
                        case DeviceCmdFactory.VALUE_FORCE_CONNECT:
                            deviceController.connectDevice(false);
                            success = true;
                            break;

                        case DeviceCmdFactory.VALUE_FORCE_DISCONNECT:
                            deviceController.disconnectDevice(BluetoothGatt.GATT_SUCCESS);
                            success = true;
                            break;

                        case DeviceCmdFactory.VALUE_RETRY_AUTH:
                            if (isConnected) {
                                deviceController.authDevice();
                                success = true;
                            }
                            break;

                        case DeviceCmdFactory.VALUE_RETRY_DISCOVER:
                            if (isConnected) {
                                success = deviceController.retryDiscoverService();
                            }
                            break;

                        case DeviceCmdFactory.VALUE_PRIORITY_HIGH:
                            if (isConnected) {
                                success = deviceController.requestConnectionPriorityHigh();
                            }
                            break;

                        case DeviceCmdFactory.VALUE_PRIORITY_LOW:
                            if (isConnected) {
                                success = deviceController.requestConnectionPriorityLow();
                            }
                            break;
                    }
                }

                Bundle dcBundle = DeviceCmdFactory.createCmd(commandCode, nutId, success);
                sendDeviceControlCallbackMsg(address, dcBundle);
            }
            break;

            // delete device
            case DeviceCmdFactory.DCMD_DISABLE: {
                // Disconnects and forgets the controller without replying to the client.
                if (deviceController != null) {
                    if (deviceController.isConnected()) {
                        deviceController.disconnectDevice(BluetoothGatt.GATT_SUCCESS);
                    }
                    getDeviceManager().remove(deviceController.getAddress());
                }
            }
            break;

            // call (find) device
            case DeviceCmdFactory.DCMD_FIND_DEVICE: {
                // On success the stored find-device time is the current time when turning calling
                // on and 0 when turning it off.
                if (deviceController != null) {
                    boolean status = DeviceCmdFactory.parseBooleanParam(data);
                    deviceController.execFindDevice(status, new DeviceResultCallback() {

                        @Override
                        public void onSuccess(String address) {
                            long dueTime = status ? CalendarUtils.getTimestampInMillis() : 0;
                            updateDeviceStatusFindDeviceTime(address, dueTime);

                            String nutId = BleUtil.addressToDeviceId(address);
                            Bundle dcBundle = DeviceCmdFactory.createCallCallback(nutId, true);
                            sendDeviceControlCallbackMsg(address, dcBundle);
                        }

                        @Override
                        public void onFailure(String address, int status) {
                            String nutId = BleUtil.addressToDeviceId(address);
                            Bundle dcBundle = DeviceCmdFactory.createCallCallback(nutId, false);
                            sendDeviceControlCallbackMsg(address, dcBundle);
                        }
                    });
                }
            }
            break;

            // device alert on / off
            case DeviceCmdFactory.DCMD_ALERT: {
                // The command is sent only when the current state is unknown or differs from the
                // request; for example, state ON with a request of true is skipped. The state
                // changes only after the device confirms.
                if (deviceController != null) {
                    boolean status = DeviceCmdFactory.parseBooleanParam(data);
                    boolean deviceAlertBool = (deviceController.deviceAlertState == DeviceController.DEVICE_ALERT_ON);

                    if ((deviceController.deviceAlertState == DeviceController.DEVICE_ALERT_NONE)
                            || (deviceAlertBool && !status)
                            || (!deviceAlertBool && status)) {
                        DeviceController finalDeviceController = deviceController;
                        deviceController.execDeviceAlert(status, new DeviceResultCallback() {
                            @Override
                            public void onSuccess(String address) {
                                finalDeviceController.deviceAlertState = status ? DeviceController.DEVICE_ALERT_ON : DeviceController.DEVICE_ALERT_OFF;

                                getBleLog().i("Update DeviceAlert %s %s",
                                        finalDeviceController.getAddress(),
                                        status ? "On" : "Off");
                            }

                            @Override
                            public void onFailure(String address, int status) {
                            }
                        });
                    }
                }
            }
            break;

            // enter DFU mode
            case DeviceCmdFactory.DCMD_DFU_MODE: {
                // On success clients get state 7, the same value classifyProcessDevice uses when a
                // DFU-mode advertisement is seen.
                if (deviceController != null) {
                    deviceController.execEntryDFUMode(new DeviceResultCallback() {
                        @Override
                        public void onSuccess(String address) {
                            sendUpdateNutStateMessage(address, 7);
                            String nutId = BleUtil.addressToDeviceId(address);
                            Bundle dcBundle = DeviceCmdFactory.createDfuModeCallback(nutId, true);
                            sendDeviceControlCallbackMsg(address, dcBundle);
                        }

                        @Override
                        public void onFailure(String address, int status) {
                            String nutId = BleUtil.addressToDeviceId(address);
                            Bundle dcBundle = DeviceCmdFactory.createDfuModeCallback(nutId, false);
                            sendDeviceControlCallbackMsg(address, dcBundle);
                        }
                    });
                }
            }
            break;

            // read RSSI
            case DeviceCmdFactory.DCMD_READ_RSSI: {
                // A missing controller or a held lock abandons the read, and nothing is sent back.
                if (deviceController == null) {
                    Timber.w("Read %s rssi fail, controller is null.", address);
                    return;
                }

                if (isLockedState()) {
                    Timber.w("Read %s rssi fail, State is locked.", address);
                    return;
                }

                // For bound devices one read may be outstanding, guarded by isBusyReadRSSI. A
                // pending new device reads even while busy and never sets the flag. Disconnected
                // devices are skipped.
                if (deviceController.isConnected()) {
                    if (!isBusyReadRSSI) {
                        deviceController.readDeviceRssi();
                        isBusyReadRSSI = true;
                    } else {
                        if (isNewDevice) {
                            deviceController.readDeviceRssi();
                        }
                    }
                }
            }
            break;

            // read battery
            case DeviceCmdFactory.DCMD_READ_BATTERY: {
                // Bound devices read battery only when isSafetyPeriodWithReadBattery allows it; a
                // pending new device always reads.
                if (deviceController != null) {
                    if (isNewDevice || deviceController.isSafetyPeriodWithReadBattery()) {
                        deviceController.execReadBattery();
                    }
                }
            }
            break;

            // read hardware
            case DeviceCmdFactory.DCMD_READ_HARDWARE: {
                if (deviceController != null) {
                    deviceController.execReadHardware();
                }
            }
            break;

            // read firmware
            case DeviceCmdFactory.DCMD_READ_FIRMWARE: {
                if (deviceController != null) {
                    deviceController.execReadFirmware();
                }
            }
            break;

            // set alert duration
            case DeviceCmdFactory.DCMD_ALERT_TIME: {
                // NutDeviceController builds a write command, and executeBLECommand looks the
                // controller up in the manager, so a pending new device's command goes nowhere.
                // NutaleDeviceController writes directly and only logs the outcome.
                int alertTime = DeviceCmdFactory.parseIntParam(data);

                if (deviceController instanceof NutDeviceController) {
                    BLECommand bleCommand = ((NutDeviceController) deviceController).createWriteAlertTimeCmd(alertTime);
                    executeBLECommand(bleCommand, 1);
                } else if (deviceController instanceof NutaleDeviceController) {
                    ((NutaleDeviceController) deviceController).executeDeviceAlertDuration(alertTime, new DeviceResultCallback() {
                        @Override
                        public void onSuccess(String address) {
                            Timber.d("Nutale device alert duration time(%s) success", alertTime);
                        }

                        @Override
                        public void onFailure(String address, int status) {
                            Timber.d("Nutale device alert duration time failure");
                        }
                    });
                }
            }
            break;

            // create a controller for a bound device
            case DeviceCmdFactory.DCMD_ADD: {
                // Creates and stores a controller for a bound device without connecting it. Unlike
                // updateDeviceController, it does not attach the BleLog.
                Peripheral peripheral = CentralManager.getInstance().retrievePeripheral(address);
                DeviceController newDeviceController = new NutDeviceController(peripheral, this);
                int productId = DeviceCmdFactory.parseIntParam(data);
                newDeviceController.setProductId(productId);
                getDeviceManager().put(address, newDeviceController);
            }
            break;

            default:
                break;
        }
    }

    /**
     * With no pending new device nothing happens, not even a reply.
     */
    private void processBindDeviceResult(String address, boolean success) {
        if (mNewDeviceController == null) {
            return;
        }

        // The controller must be in the manager before offerConnectedRoutineCommand, because
        // executeBLECommand finds controllers there. On failure the link is dropped, and
        // onDisconnected clears the pending slot.
        if (success) {
            getDeviceManager().put(address, mNewDeviceController);
            offerConnectedRoutineCommand(mNewDeviceController);
            mNewDeviceController = null;
        } else {
            mNewDeviceController.disconnectDevice(BluetoothGatt.GATT_FAILURE);
        }

        sendBindResultMessage(address, success);
    }

    /**
     * The controller is forgotten only on success; the client gets the delete result either way.
     */
    private void processRemoveDeviceResult(String address, boolean success) {
        if (success) {
            getDeviceManager().remove(address);
        }

        Bundle dcBundle = DeviceCmdFactory.createDeleteCallback(
                BleUtil.addressToDeviceId(address), success);
        sendDeviceControlCallbackMsg(address, dcBundle);
    }

    /**
     * Runs each queued routine command in turn at priority 1; a null or empty list does nothing.
     */
    private void offerConnectedRoutineCommand(DeviceController deviceController) {
        if (deviceController == null) {
            return;
        }

        List<BLECommand> bleCommandList = deviceController.getTodoCommands();
        if (bleCommandList != null && !bleCommandList.isEmpty()) {
            for (BLECommand cmd : bleCommandList) {
                executeBLECommand(cmd, 1);
            }
        }
    }

    /**
     * A command runs only if its address has a connected controller in the manager; every failed
     * guard just logs and returns.
     */
    private void executeBLECommand(BLECommand command, int priority) {
        if (command == null) {
            Timber.d("execute BLE command fail, Command is null.");
            return;
        }

        if (getDeviceManager().isEmpty()) {
            Timber.w("pollNextCommandToExecute, CacheDeviceControllers is null");
            return;
        }

        DeviceController deviceController = getDeviceManager().get(command.address);
        if (deviceController == null) {
            Timber.e("controller is null.");
            return;
        }

        if (!deviceController.isConnected()) {
            Timber.e("controller is disconnected.");
            return;
        }

        // Read commands map their id to a controller read: 17 reads hardware, 18 reads firmware,
        // and other read ids do nothing.
        if (command instanceof ReadCommand) {
            switch (command.id) {
                case 17:
                    deviceController.execReadHardware();
                    break;

                case 18:
                    deviceController.execReadFirmware();
                    break;
            }
        } else if (command instanceof WriteCommand) {

            // Writes go through the controller's queue at the given priority. The callback only
            // logs, labelled by command id, and unknown ids log nothing.
            deviceController.executeWriteCmd((WriteCommand) command, priority, new WriteCmdCallback() {
                @Override
                public void onResult(WriteCommand command, int errorCode) {
                    String status = "";
                    if (errorCode == 0) {
                        status = "Success";
                    } else {
                        status = "Failure";
                    }

                    switch (command.id) {
                        case 1025:
                            Timber.i("Write %s read vendorName", status);
                            break;
                        case 1026:
                            Timber.i("Write %s read modelName", status);
                            break;
                        case 1265:
                            Timber.i("Write %s read productId/serialNumber/capability", status);
                            break;
                        case 1028:
                            Timber.i("Write %s read firmware", status);
                            break;
                        case 1027:
                            Timber.i("Write %s read hardware", status);
                            break;
                    }
                }
            });
        }

    }

    /**
     * The handler must exist before monitorServiceTerminated, which posts to it. CentralManager is
     * initialised here only, with up to 7 connections and a 10 s operation timeout.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new IncomingHandler(this);
        mMessenger = new Messenger(mHandler);

        mConnectStateDoctor = new ConnectStateDoctor();
        monitorServiceTerminated();

        CentralManager.getInstance().init(getApplication());
        CentralManager.getInstance()
                .enableLog(true)
                .setMaxConnectCount(7)
                .setOperateTimeout(10 * 1000);

        getBleLog().i("BleService Create");
    }


    //BleLog
    private BleLog getBleLog() {
        // Initialised once per service instance at INFO level; destroyBleLog releases it in
        // onDestroy.
        if (mBleLog == null) {
            mBleLog = BleLog.getInstance();
            mBleLog.init(this);
            mBleLog.setLogLevel(Log.INFO);
        }

        return mBleLog;
    }

    private void destroyBleLog() {
        if (mBleLog != null) {
            mBleLog.destroy();
        }
    }

    /**
     * The last scan time and the current time are captured now, and the report goes out 5 s later.
     * Terminated is true only if a scan was saved (value greater than 0), it is earlier than now,
     * and at least 600,000 ms have passed.
     */
    private void monitorServiceTerminated() {
        if (mHandler == null) {
            return;
        }

        final long latestScannedTime = BlePrefUtil.getLatestScannedTime(this, -1L);
        final long currentTime = SystemClock.elapsedRealtime();
        final long interval = (currentTime - latestScannedTime);
        // For example, saved 1,000,000 and now 1,700,000 gives 700,000, which is at least 600,000,
        // so terminated is true. The default -1, or a saved time later than now, gives false.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //非正常启动，超过10分钟未扫描，则判定为终止运行
                final boolean terminated = latestScannedTime > 0 &&
                        latestScannedTime < currentTime &&
                        interval >= 600000L;
                Message msg = obtainDefaultMsg(null, MessageConst.MSG_MONITOR_SERVICE_TERMINATED);
                msg.getData().putBoolean(MessageConst.KEY_EXTRA_RESULT, terminated);
                sendMessageToClients(msg);

                getBleLog().i("Monitor service terminated state: %s", terminated);
            }
        }, 5 * 1000);
    }

    /**
     * If construction throws, the field stays null and this returns null; the next call tries
     * again.
     */
    private DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return databaseManager;
    }

    private DeviceControllerManager getDeviceManager() {
        if (deviceControllerManager == null) {
            deviceControllerManager = new DeviceControllerManager();
        }

        return deviceControllerManager;
    }

    /**
     * Recreates the pool if onDestroy had shut it down, so addDelayDisconnectMsg always gets an
     * executor.
     */
    private ScheduledExecutorService getScheduledExecutorService() {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(8);
        }

        return scheduledExecutorService;
    }

    /**
     * By default a ScheduledThreadPoolExecutor still runs already-delayed tasks after shutdown, so
     * onDestroy clears the pending disconnect futures before calling this.
     */
    private void shutdownScheduledExecutorService() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
        }
    }

    /**
     * Builds controllers for bound devices the service does not yet know; addresses already in the
     * manager are skipped, so their product id and time are not refreshed.
     */
    private void updateDeviceController(List<ScannedDevice> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            Timber.e("UpdateDeviceController deviceDataList is empty.");
            return;
        }

        //批量获取蓝牙连接状态
        String[] addresses = new String[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            String address = dataList.get(i).address;
            addresses[i] = address;
        }

        // Connection states come back in one batch in the same order as the addresses, so index i
        // below refers to the same device.
        boolean[] bleConnected = CentralManager.getInstance().isBLEConnected(addresses);

        for (int i = 0; i < dataList.size(); i++) {
            String address = dataList.get(i).address;
            if (!TextUtils.isEmpty(address) && !getDeviceManager().contains(address)) {
                int productId = dataList.get(i).productId;
                long updateTime = dataList.get(i).updateTime;

                Peripheral peripheral = CentralManager.getInstance().retrievePeripheral(address);

                DeviceController deviceController = new NutDeviceController(peripheral, this);
                deviceController.setBleLog(getBleLog());
                deviceController.setProductId(productId);
                getDeviceManager().put(address, deviceController);

                boolean isBLEConnected = bleConnected[i];
                // "Recent" means the stored update time is within 604,800 of
                // CalendarUtils.getTimestamp(); only recent devices that are not connected start
                // an auto-connect.
                boolean isRecentlyLinks = (CalendarUtils.getTimestamp() - updateTime) <= 604800L;

                // A device that is already linked is assumed nearby: RSSI is set to -65, and
                // detected and connected times are set to now. An unlinked one gets a disconnect
                // time of now, which the alert-delay logic later measures against.
                if (isBLEConnected) {
                    deviceController.setRSSI(-65);
                    long scannedTime = System.currentTimeMillis();
                    deviceController.setDetectedTime(scannedTime);
                    updateDeviceStatusScannedTime(deviceController.getAddress(), scannedTime);

                    long connectTime = System.currentTimeMillis();
                    deviceController.setConnectedTime(connectTime);
                    updateDeviceStatusConnectedTime(deviceController.getAddress(), connectTime);

                } else {
                    if (isRecentlyLinks) {
                        deviceController.connectDevice(true);
                    }

                    long disconnectTime = System.currentTimeMillis();
                    deviceController.setDisconnectTime(disconnectTime);
                    updateDeviceStatusDisconnectedTime(deviceController.getAddress(), disconnectTime);
                }

                sendConnectStateChangedMessage(address, isBLEConnected);
                Timber.d("UpdateDeviceController: %s State: %s AutoConnect: %s", address, isBLEConnected, isRecentlyLinks);
                getBleLog().i("Update: %s State: %s AutoConnect: %s", address, isBLEConnected, isRecentlyLinks);
            }
        }
    }

    /**
     * Only known addresses are handled; a connected device is disconnected before its controller
     * is dropped.
     */
    private void deleteDeviceController(String address) {
        if (!TextUtils.isEmpty(address) &&
                getDeviceManager().contains(address)) {

            DeviceController deviceController = getDeviceManager().get(address);
            if (deviceController != null) {
                if (deviceController.isConnected()) {
                    deviceController.disconnectDevice(BluetoothGatt.GATT_SUCCESS);
                }

                getDeviceManager().remove(address);
            }
        }
    }

    /**
     * Skipped while a connect holds the lock. Otherwise each bound controller's state is set from
     * one batch query and clients are told.
     */
    private void refreshDeviceConnectionState() {
        if (isLockedState()) {
            Timber.d("refresh connection state: state is locked");
            return;
        }

        String[] allAddr = getDeviceManager().getAllDeviceAddrArray();
        if (allAddr == null || allAddr.length <= 0) {
            return;
        }

        boolean[] states = CentralManager.getInstance().isBLEConnected(allAddr);
        if (states == null || states.length <= 0) {
            return;
        }

        // The loop follows the states array. If it is longer than the address list, the extra
        // entries look up "" and find no controller.
        for (int i = 0; i < states.length; i++) {
            boolean bConnected = states[i];
            String address = "";
            if (i < allAddr.length) {
                address = allAddr[i];
            }

            DeviceController deviceController = getDeviceManager().get(address);
            if (deviceController != null) {
                deviceController.refreshConnectionState(bConnected);
                sendConnectStateChangedMessage(address, bConnected);
            }
        }
    }

    /**
     * After destroy, CentralManager.init is called again only by a new onCreate.
     */
    private void closeDeviceControllers() {
        getBleLog().i("Close All");
        getDeviceManager().clear();
        CentralManager.getInstance().destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }


    /**
     * Order matters: scanning stops and pending alerts are cancelled before the executor shuts
     * down, and the controllers close before queued handler work is removed and the log is
     * released.
     */
    @Override
    public void onDestroy() {
        Timber.i("BLEService is destroying");
        getBleLog().i("BleService destroying.");

        stopScheduledScan();
        clearDelayDisconnectMsgHashMap();
        shutdownScheduledExecutorService();
        closeDeviceControllers();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        destroyBleLog();
        super.onDestroy();
    }


    /**
     * Queues the auto-connect retry DELAY_AUTO_CONNECT_DEVICE ms after a disconnect.
     */
    private void setAutoConnectMsg(String address) {
        if (mHandler != null) {
            Message msg = obtainDefaultMsg(address, MessageConst.MSG_DELAY_AUTO_CONNECT);
            mHandler.sendMessageDelayed(msg, DELAY_AUTO_CONNECT_DEVICE);
        }
    }

    /**
     * Removes every queued auto-connect, for all addresses, because removeMessages matches only
     * the message code.
     */
    private void autoConnectMsgInit() {
        if (mHandler != null) {
            mHandler.removeMessages(MessageConst.MSG_DELAY_AUTO_CONNECT);
        }
    }

    /**
     * Arms the TIMEOUT_CONNECT_DEVICE timer for a manual connect; onConnectFinish and the next
     * onConnecting clear it.
     */
    private void setConnectTimeoutMsg(String address) {
        if (mHandler != null) {
            Message msg = obtainDefaultMsg(address, MessageConst.MSG_DELAY_CONNECT_TIMEOUT);
            mHandler.sendMessageDelayed(msg, TIMEOUT_CONNECT_DEVICE);
        }
    }

    /**
     * Like autoConnectMsgInit, removes every pending timeout, not only this address's.
     */
    private void connectTimeoutMsgInit() {
        if (mHandler != null) {
            mHandler.removeMessages(MessageConst.MSG_DELAY_CONNECT_TIMEOUT);
        }
    }

    /**
     * Every outgoing message carries the address and its device id in a fresh Bundle under the
     * standard keys.
     */
    private Message obtainDefaultMsg(String address, int msgType) {
        Message msg = Message.obtain(null, msgType);
        Bundle data = new Bundle();
        data.putString(MessageConst.KEY_DEVICE_ADDRESS, address);
        data.putString(MessageConst.KEY_DEVICE_ID, BleUtil.addressToDeviceId(address));
        msg.setData(data);
        return msg;
    }

    private void sendMessageToClients(Message msg) {
        // Walks from the end so removing a failed client does not shift the clients not yet
        // visited.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Messenger client = mClients.get(i);
            // A client whose send throws RemoteException is dropped. Each client gets its own
            // copy, since a client in this process queues the message object it is sent.
            if (!sendMessage(client, Message.obtain(msg))) {
                mClients.remove(client);
            }
        }
    }

    /**
     * Returns false only when the send throws RemoteException, which makes the caller drop that
     * client.
     */
    private boolean sendMessage(Messenger client, Message msg) {
        boolean result = true;
        try {
            client.send(msg);
        } catch (RemoteException e) {
            result = false;
            Timber.e("send message to client exception %s", e.getMessage());
        }
        return result;
    }

    /**
     * Int and string payloads go under KEY_EXTRA_VALUE, and boolean payloads under
     * KEY_EXTRA_RESULT.
     */
    private void sendMessageWithIntValue(String address, int whatState, int value) {
        Message msg = obtainDefaultMsg(address, whatState);
        msg.getData().putInt(MessageConst.KEY_EXTRA_VALUE, value);
        sendMessageToClients(msg);
    }

    private void sendMessageWithBooleanValue(String address, int whatState, boolean bSuccess) {
        Message msg = obtainDefaultMsg(address, whatState);
        msg.getData().putBoolean(MessageConst.KEY_EXTRA_RESULT, bSuccess);
        sendMessageToClients(msg);
    }

    private void sendMessageWithStringValue(String address, int whatState, String value) {
        Message msg = obtainDefaultMsg(address, whatState);
        msg.getData().putString(MessageConst.KEY_EXTRA_VALUE, value);
        sendMessageToClients(msg);
    }

    private void sendScannedMessage(String address, int rssi) {
        sendMessageWithIntValue(address, MessageConst.MSG_DEVICE_SCANNED, rssi);
    }

    private void sendConnectingMessage(String address, int rssi) {
        sendMessageWithIntValue(address, MessageConst.MSG_DEVICE_CONNECTING, rssi);
    }

    /**
     * KEY_EXTRA_RESULT here is true when services were missing, not a success flag. For bound
     * devices the last scan time is attached and the controller is marked CONNECT, which allows
     * the next disconnect alert.
     */
    private void sendConnectedMessage(String address, boolean isError) {
        Message msg = obtainDefaultMsg(address, MessageConst.MSG_DEVICE_CONNECTED);
        Bundle data = msg.getData();
        data.putBoolean(MessageConst.KEY_EXTRA_RESULT, isError);

        DeviceController deviceController = getDeviceManager().get(address);
        if (deviceController != null) {
            data.putLong("device_scanned_time", deviceController.getDetectedTime());
            deviceController.postedAlertType = DeviceController.POSTED_ALERT_CONNECT;
        }
        sendMessageToClients(msg);
    }

    private void sendConnectFailMessage(String address, int status) {
        sendMessageWithIntValue(address, MessageConst.MSG_DEVICE_CONNECT_FAIL, status);
    }

    /**
     * The alert level is 0, or 1 from smartAlertDecisionStrategy. Bound devices also attach the
     * last connect time and are marked DISCONNECT, so the next connect is reported.
     */
    private void sendDisconnectMessage(String address, int alertType) {
        Message msg = obtainDefaultMsg(address, MessageConst.MSG_DEVICE_DISCONNECT);
        Bundle data = msg.getData();
        data.putInt(MessageConst.KEY_EXTRA_VALUE, alertType);

        DeviceController deviceController = getDeviceManager().get(address);
        if (deviceController != null) {
            data.putLong("device_connected_time", deviceController.getConnectedTime());
            deviceController.postedAlertType = DeviceController.POSTED_ALERT_DISCONNECT;
        }

        sendMessageToClients(msg);
    }

    private void sendOAuthResultMessage(String address, boolean success) {
        sendMessageWithBooleanValue(address, MessageConst.MSG_DEVICE_OAUTH_RESULT, success);
    }

    private void sendBindResultMessage(String address, boolean success) {
        sendMessageWithBooleanValue(address, MessageConst.MSG_DEVICE_BIND_RESPONSE, success);
    }

    private void sendConnectStateChangedMessage(String address, boolean bConnected) {
        sendMessageWithBooleanValue(address, MessageConst.MSG_CONNECT_STATE_CHANGE, bConnected);
    }

    private void sendUpdateNutStateMessage(String address, int state) {
        sendMessageWithIntValue(address, MessageConst.MSG_UPDATE_NUT_STATE, state);
    }

    /**
     * Hardware, firmware and battery each go out twice: as a plain update and as a device-control
     * response. MN and RF config go out only as plain updates.
     */
    private void sendUpdateHardwareMessage(String address, String hardware) {
        sendMessageWithStringValue(address, MessageConst.MSG_UPDATE_DEVICE_HARDWARE, hardware);

        Bundle dcBundle = DeviceCmdFactory.createHardwareCallback(
                BleUtil.addressToDeviceId(address), hardware);
        sendDeviceControlCallbackMsg(address, dcBundle);
    }

    private void sendUpdateFirmwareMessage(String address, String firmware) {
        sendMessageWithStringValue(address, MessageConst.MSG_UPDATE_DEVICE_FIRMWARE, firmware);

        Bundle dcBundle = DeviceCmdFactory.createFirmwareCallback(
                BleUtil.addressToDeviceId(address), firmware);
        sendDeviceControlCallbackMsg(address, dcBundle);
    }

    private void sendUpdateMNMessage(String address, String mn) {
        sendMessageWithStringValue(address, MessageConst.MSG_UPDATE_DEVICE_MN, mn);
    }

    private void sendUpdateRFConfigsMessage(String address, String configs) {
        sendMessageWithStringValue(address, MessageConst.MSG_UPDATE_DEVICE_RFCONFIG, configs);
    }

    private void sendUpdateBatteryMessage(String address, int battery) {
        sendMessageWithIntValue(address, MessageConst.MSG_UPDATE_DEVICE_BATTERY, battery);

        Bundle dcBundle = DeviceCmdFactory.createBatteryCallback(
                BleUtil.addressToDeviceId(address), battery);
        sendDeviceControlCallbackMsg(address, dcBundle);
    }

    /**
     * isMine is true for a bound device that just disconnected and false for the batch of unbound
     * devices found during a scan.
     */
    private void sendUpdateLocationMessage(boolean isMine, ArrayList<String> deviceList) {
        Message msg = Message.obtain(null, MessageConst.MSG_UPDATE_DEVICE_LOCATION);
        Bundle data = new Bundle();
        data.putBoolean(MessageConst.KEY_EXTRA_RESULT, isMine);
        data.putStringArrayList(MessageConst.KEY_EXTRA_VALUE, deviceList);
        msg.setData(data);
        sendMessageToClients(msg);
    }

    /**
     * Wraps one id into a list; an empty list is never sent.
     */
    private void updateDeviceLatestLocation(String deviceId, boolean isMine) {
        ArrayList<String> deviceIdList = new ArrayList<String>();
        deviceIdList.add(deviceId);
        updateDeviceLatestLocation(deviceIdList, isMine);
    }

    private void updateDeviceLatestLocation(ArrayList<String> deviceIdList, boolean isMine) {
        if (deviceIdList != null && !deviceIdList.isEmpty()) {
            sendUpdateLocationMessage(isMine, deviceIdList);
        }
    }


    /**
     * Stores "errorCode-timestamp" as the latest scan status.
     */
    private void setScanStatusDoctorValue(int error) {
        if (mConnectStateDoctor != null) {
            String str = String.format(Locale.getDefault(), "%d-%d", error, CalendarUtils.getTimestamp());
            mConnectStateDoctor.setScanStatus(str);
        }
    }

    /**
     * Type 1 starts a fresh doctor entry for the address before recording the connect time; types
     * 2, 5, 6 and 7 add to the existing entry, and other types are ignored.
     */
    private void setConnectStateDoctorValue(int type, String address, String str) {
        if (mConnectStateDoctor == null) {
            return;
        }

        switch (type) {
            case 1:
                mConnectStateDoctor.init(address);
                mConnectStateDoctor.putConnecting(address, str);
                break;
            case 2:
                mConnectStateDoctor.putDeviceType(address, str);
                break;
            case 5:
                mConnectStateDoctor.putConnected(address, str);
                break;
            case 6:
                mConnectStateDoctor.putDisconnect(address, str);
                break;
            case 7:
                mConnectStateDoctor.putOAuth(address, str);
                break;
        }
    }

    private void setCSDoctorConnecting(String address, String str) {
        setConnectStateDoctorValue(1, address, str);
    }

    private void setCSDoctorDeviceType(String address, String str) {
        setConnectStateDoctorValue(2, address, str);
    }

    private void setCSDoctorConnected(String address, String str) {
        setConnectStateDoctorValue(5, address, str);
    }

    private void setCSDoctorDisconnect(String address, String str) {
        setConnectStateDoctorValue(6, address, str);
    }

    private void setCSDoctorOAuth(String address, String str) {
        setConnectStateDoctorValue(7, address, str);
    }

    /**
     * Holds the service weakly so queued or delayed messages do not keep a destroyed service
     * alive; once it is collected, messages are dropped. It is built on the thread that runs
     * onCreate and uses that thread's looper.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BLEService> mReference;

        private IncomingHandler(BLEService service) {
            mReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BLEService service = mReference.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }
}
