/*
 * Walks the user through repairing the Bluetooth link to the nut tracker by cycling the adapter
 * off and back on, then reopening the main screen. Tapping the Bluetooth step stops
 * NutTrackerService and disables the adapter. The receiver then catches STATE_OFF and asks the
 * system to turn Bluetooth back on. The dialog's return in onActivityResult relaunches
 * MainActivity. A second step, shown only when the system already holds a paired nut, opens the
 * system Bluetooth settings.
 */
package com.wellelio.nutapp.ui.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.GeneralUtil;

public class RepairActivity extends BaseActivity {

    /**
     * Ties the system enable-Bluetooth dialog to onActivityResult, where its return triggers the
     * relaunch of MainActivity.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 100;

    public static final int TYPE_CONNECT_ERROR = 0;
    public static final int TYPE_AUTH_ERROR = 1;
    public static final int TYPE_SERVICE_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views exist so no state change is missed, and released in
        // onDestroy, so the receiver lives as long as the activity.
        registerBroadcast();
        setContentView(R.layout.activity_repair);
        setDefaultTitle(R.string.repair_title);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume because the user may have removed or added the pairing in
        // the system settings opened from this screen.
        showSettingPairedTips(GeneralUtil.isSystemContainPairedNut());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void initView() {
        showSettingPairedTips(GeneralUtil.isSystemContainPairedNut());

        TextView loginBluetoothSettingTv = findViewById(R.id.tv_repair_step_setting_paired_btn);
        loginBluetoothSettingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtil.openBluetoothSetting(RepairActivity.this);
            }
        });

        TextView loginDisableBluetoothTv = findViewById(R.id.tv_repair_step_bluetooth_btn);
        // The service is stopped before the adapter is disabled; the relaunch later passes
        // restart_service as true.
        loginDisableBluetoothTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopNutTrackerService();
                disableBluetooth();
            }
        });
    }

    /**
     * The four views of the paired-settings step are switched together; GONE also removes them
     * from the layout rather than leaving blank space.
     */
    private void showSettingPairedTips(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        findViewById(R.id.iv_repair_setting_paired_point).setVisibility(visibility);
        findViewById(R.id.tv_repair_step_setting_paired_title).setVisibility(visibility);
        findViewById(R.id.tv_repair_step_setting_paired_btn).setVisibility(visibility);
        findViewById(R.id.tv_repair_step_setting_paired_desc).setVisibility(visibility);
    }

    private void stopNutTrackerService() {
        try {
            Intent service = new Intent(this, NutTrackerService.class);
            stopService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableBluetooth() {
        // Only prompts when Bluetooth is off; if it is already on, no dialog opens and
        // onActivityResult is not reached from here.
        if (!GeneralUtil.isBluetoothEnabled(RepairActivity.this)) {
            // 弹出系统窗口，请求打开蓝牙
            GeneralUtil.requestEnableBluetooth(this, REQUEST_CODE_ENABLE_BLUETOOTH);
        }
    }

    private void disableBluetooth() {
        // 获取本地蓝牙适配器
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth already off, nothing is disabled and no STATE_OFF arrives,
        // so the cycle continues directly from here.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();  // 直接关闭蓝牙适配器
        } else if (bluetoothAdapter == null) {
            resumeMainActivity();
        } else if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF) {
            enableBluetooth();
        }
    }

    private void resumeMainActivity() {
        Intent intent = new Intent(RepairActivity.this, MainActivity.class);
        // Carries a custom action and a restart_service extra set to true, addressed to
        // MainActivity.
        intent.setAction("com.wellelio.action.resume.main");
        intent.putExtra("restart_service", true);
        startActivityCompat(intent);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which matches no adapter state and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    enableBluetooth();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a refusal in the dialog, leads to the relaunch.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            resumeMainActivity();
        }
    }
}
