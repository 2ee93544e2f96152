/*
 * Hosts the device test mode. It scans for devices, asks the bound BLE service to pair with one,
 * and swaps between a scan fragment and DeviceTestFragment. Service messages arrive in
 * handleMessage and are filtered to the device chosen in connectDevice. A connected message shows
 * the test fragment and starts its cases, a disconnect returns to scanning, and control responses
 * are passed to the test fragment. The test fragment sends its commands through
 * sendCmdMsgToService and calls restartDeviceScan when its run ends. Scanning and the service
 * binding both last from onStart to onStop.
 */
package com.wellelio.nutapp.ui.dtm;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.entity.ScannedDevice;
import com.wellelio.nutapp.ui.common.BaseActivity;

import java.util.List;

import timber.log.Timber;

public class DeviceTestModeActivity extends BaseActivity {
    /**
     * Equals 600000 and is passed as the scan duration for scans started here.
     */
    private static final int MANUALLY_SCAN_PERIOD = 10 * 1000 * 60;

    private String mDeviceId;
    /**
     * Read from the connect message and passed to the test fragment, where it decides the shutdown
     * flag.
     */
    private boolean isServiceErrorDevice = false;
    private int mProductId;

    private DeviceScanFragment mDeviceScanFragment;
    private DeviceTestFragment mDeviceTestFragment;

    @Override
    public void handleMessage(Message msg) {
        if (isFinishing()) return;

        Bundle bundle = msg.getData();
        if (bundle == null) return;

        String deviceId = bundle.getString(MessageConst.KEY_DEVICE_ID, null);
        // Until connectDevice sets mDeviceId, every message is ignored; after that, only messages
        // naming that device are handled.
        if (TextUtils.isEmpty(mDeviceId) || !mDeviceId.equals(deviceId)) return;

        switch (msg.what) {
            case MessageConst.MSG_DEVICE_CONNECTED: // connected
                // Stored before gotoDeviceTestFragment, which passes it on to the test fragment.
                isServiceErrorDevice = bundle.getBoolean(MessageConst.KEY_EXTRA_RESULT, false);
                handleConnected();
                gotoDeviceTestFragment();
                break;
            case MessageConst.MSG_DEVICE_DISCONNECT: // disconnected
                // Shows the scan list first, then lets the scan fragment react to the disconnect.
                gotoDeviceScanFragment();
                handleDisconnected();
                break;
            case MessageConst.MSG_DEVICE_CONTROL_RESPONSE: // device control response
                handleDeviceControlCallback(bundle);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initMessenger();
        setContentView(R.layout.activity_fragment_container);

        setDefaultTitle("Device Test Mode");

        // The fragments must exist before addFragment below uses the scan fragment, and before any
        // service message reaches them.
        initView();

        addFragment(mDeviceScanFragment);
        CentralManager.getInstance().init(getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindBleService();
        startScanNewDevice();
    }

    @Override
    protected void onStop() {
        stopScanNewDevice();
        // Stopping the scan ends the service's scheduled one too, which starts again.
        sendMsgToService(MessageConst.MSG_RESTART_SCHEDULE_SCAN);
        unBindBleService();
        super.onStop();
    }

    public void sendCmdMsgToService(Bundle cmd) {
        sendDeviceCmdMsgToService(cmd);
    }

    public void abortPairDevice(boolean isNeedShutdown) {
        // Targets the device last chosen in connectDevice.
        sendDeviceCmdMsgToService(DeviceCmdFactory.createAbortBindCmd(mDeviceId, isNeedShutdown));
    }

    private void startScan(int period) {
        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();
        builder.setScanMode(2);
        builder.setScanDuration(period);
        builder.setScanFilterConfigs(BleUtil.getScanFilterConfig(false));
        ScanRuleConfig config = builder.build();

        // If a scan is already running, it is left alone and this config is not applied.
        if (!CentralManager.getInstance().isScanning()) {
            CentralManager.getInstance().startScan(false, config, new ScanCallback() {
                @Override
                public void onScanStarted() {
                    handleScanning();
                }

                @Override
                public void onScanFailed(int errorCode) {}

                @Override
                public void onScanning(ScanDevice scanDevice) {
                    processScannedDevice(scanDevice);
                }

                @Override
                public void onScanFinished(List<ScanDevice> deviceList) {}
            });
        }
    }

    public void startScanNewDevice() {
        startScan(MANUALLY_SCAN_PERIOD);
    }

    public void stopScanNewDevice() {
        CentralManager.getInstance().stopScan();
    }

    /**
     * Stores the product id and device id before sending the pair request, so the service's
     * replies pass the id filter in handleMessage.
     */
    public void connectDevice(ScannedDevice device) {
        if (device == null) {
            Timber.e("connectDevice fail, device is null.");
            return;
        }

        mProductId = device.productId;
        mDeviceId = device.getDeviceId();

        Bundle bundle = new Bundle();
        bundle.putString(MessageConst.KEY_DEVICE_NAME, device.name);
        bundle.putInt(MessageConst.KEY_DEVICE_RSSI, device.getRssi());
        bundle.putString(MessageConst.KEY_DEVICE_ADDRESS, device.getAddress());
        bundle.putInt(MessageConst.KEY_PRODUCT_ID, device.productId);
        sendMsgToService(MessageConst.MSG_DEVICE_PAIR_REQUEST, bundle);
    }

    /**
     * Called by the test fragment when its run ends. It shows the scan list and lets the scan
     * fragment restart its scanning.
     */
    public void restartDeviceScan() {
        gotoDeviceScanFragment();
        handleRestartScanning();
    }

    private void initView() {
        mDeviceScanFragment = new DeviceScanFragment();
        mDeviceTestFragment = new DeviceTestFragment();
    }

    private void addFragment(Fragment fragment) {
        addFragment(R.id.fl_frame_container, fragment);
    }

    private void gotoDeviceScanFragment() {
        switchFragment(mDeviceScanFragment);
    }

    private void processScannedDevice(ScanDevice scanDevice) {
        if (mDeviceScanFragment != null) {
            mDeviceScanFragment.processScannedDevice(scanDevice);
        }
    }

    private void handleScanning() {
        if (mDeviceScanFragment != null) {
            mDeviceScanFragment.handleScanningDevice();
        }
    }

    private void handleConnected() {
        if (mDeviceScanFragment != null) {
            mDeviceScanFragment.handleConnectedCallback();
        }
    }

    private void handleDisconnected() {
        if (mDeviceScanFragment != null) {
            mDeviceScanFragment.handleDisconnectedCallback();
        }
    }

    private void handleRestartScanning() {
        if (mDeviceScanFragment != null) {
            mDeviceScanFragment.handleRestartScanning();
        }
    }

    private void gotoDeviceTestFragment() {
        switchFragment(mDeviceTestFragment);

        // updateDeviceInfo resets the cases before delayNextDeviceTestCase schedules the first
        // one, which starts about 800 ms later.
        if (mDeviceTestFragment != null) {
            mDeviceTestFragment.updateDeviceInfo(mDeviceId, mProductId, isServiceErrorDevice);
            mDeviceTestFragment.delayNextDeviceTestCase();
        }
    }

    private void handleDeviceControlCallback(Bundle bundle) {
        if (mDeviceTestFragment != null) {
            mDeviceTestFragment.handleDeviceControlCallback(bundle);
        }
    }
}
