/*
 * Screen of manual Bluetooth controls for one Nut passed in the intent extra "nut". Each button
 * except the scan-client one becomes an advanced-setting command. That command carries the nut's
 * bleDeviceId and a setting value and is sent to the BLE service, which is bound from onStart to
 * onStop. The service's control responses arrive in handleMessage. A response to the
 * advanced-setting command becomes a success or retry toast.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import cn.bingerz.flipble.utils.BLEHackingMethod;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.ToastUtils;

import timber.log.Timber;

/**
 * 高级设置
 */
public class AdvancedSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set once in onCreate; its bleDeviceId is the target of every command this screen builds.
     */
    private Nut mNut;

    @Override
    public void handleMessage(Message msg) {
        // Replies that arrive while the activity is closing are dropped, so no toast appears on a
        // dying screen.
        if (isFinishing()) return;

        Bundle data = msg.getData();
        // 61: 设备控制回调
        if (msg.what == MessageConst.MSG_DEVICE_CONTROL_RESPONSE) {
            handleDeviceControlCallback(data);
        }
    }

    private void handleDeviceControlCallback(Bundle data) {
        if (data == null) {
            Timber.e("device control callback fail, command is null.");
            return;
        }
        // Responses carrying any other command code are ignored here.
        int cmdCode = DeviceCmdFactory.parseCmdCode(data);
        if (cmdCode == DeviceCmdFactory.DCMD_ADVANCE_SETTING) {
            boolean result = DeviceCmdFactory.parseBooleanResult(data);
            ToastUtils.showWarn(this, getString(result ? R.string.toast_success : R.string.toast_fail_retry));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepared before the service is bound in onStart.
        initMessenger();
        setContentView(R.layout.activity_advanced_setting);
        setDefaultTitle(R.string.about_nut_advanced_setting);
        Intent intent = checkNotNull(getIntent());
        mNut = checkNotNull(intent.getParcelableExtra("nut"));
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_scan_client_release).setOnClickListener(this);
        findViewById(R.id.tv_force_connect).setOnClickListener(this);
        findViewById(R.id.tv_force_disconnect).setOnClickListener(this);
        findViewById(R.id.tv_retry_auth).setOnClickListener(this);
        findViewById(R.id.tv_retry_discover_service).setOnClickListener(this);
        findViewById(R.id.tv_request_connection_priority_high).setOnClickListener(this);
        findViewById(R.id.tv_request_connection_priority_low).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scan_client_release:
                // Runs the library call directly; no device command is built for this button.
                BLEHackingMethod.releaseAllScanClient();
                break;
            case R.id.tv_force_connect:
                sendAdvancedSettingMsg(DeviceCmdFactory.VALUE_FORCE_CONNECT);
                break;
            case R.id.tv_force_disconnect:
                sendAdvancedSettingMsg(DeviceCmdFactory.VALUE_FORCE_DISCONNECT);
                break;
            case R.id.tv_retry_auth:
                sendAdvancedSettingMsg(DeviceCmdFactory.VALUE_RETRY_AUTH);
                break;
            case R.id.tv_retry_discover_service:
                sendAdvancedSettingMsg(DeviceCmdFactory.VALUE_RETRY_DISCOVER);
                break;
            case R.id.tv_request_connection_priority_high:
                sendAdvancedSettingMsg(DeviceCmdFactory.VALUE_PRIORITY_HIGH);
                break;
            case R.id.tv_request_connection_priority_low:
                sendAdvancedSettingMsg(DeviceCmdFactory.VALUE_PRIORITY_LOW);
                break;
        }
    }

    private void sendAdvancedSettingMsg(int settingValue) {
        // A null nut gives the retry toast instead of a command.
        if (mNut != null) {
            sendDeviceCmdMsgToService(DeviceCmdFactory.createAdvancedSettingCmd(mNut.bleDeviceId, settingValue));
        } else {
            ToastUtils.showWarn(this, R.string.toast_fail_retry);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop ties the service connection to the time the screen
        // is visible, and commands are sent through that connection.
        bindBleService();
    }

    @Override
    protected void onStop() {
        unBindBleService();
        super.onStop();
    }
}
