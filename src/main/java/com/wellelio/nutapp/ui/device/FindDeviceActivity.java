/*
 * Runs the find-device screen for one tag passed in as a parcelable. It hosts a single fragment
 * and binds the BLE service while started; once the service connects, it starts the fragment's
 * search and polls the device's RSSI every 3.5 seconds. Service messages arrive in handleMessage
 * and are dropped unless they carry this device's id; the rest update fields of the shared mNut
 * object and are pushed to the fragment for display. Ring commands go out through
 * sendCallDeviceMessage, and a back press while ringing sends a stop command first.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.FindDeviceFragment;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.util.SnackUtils;
import com.wellelio.nutapp.util.ToastUtils;

import timber.log.Timber;

public class FindDeviceActivity extends BaseActivity {
    /**
     * Shared with the fragment through updateFragmentStatus; its status and rssi are changed on
     * this object in place.
     */
    public Nut mNut;
    /**
     * Set when a ring command is sent, before any result arrives, and read by onBackPressed.
     */
    private boolean isDeviceRing = false;

    /**
     * A main-looper handler, so polling runs on the same thread as message handling and UI
     * updates.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    //定时
    private Runnable mReadRSSIRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run reads the RSSI, then schedules the next run 3500 ms later. The first read
            // is therefore immediate, and the chain continues until stopReadRSSIHandler removes
            // the pending post.
            readNutRSSI();

            mHandler.postDelayed(mReadRSSIRunnable, 3500);
        }

    };

    private void startReadRSSIHandler() {
        try {
            mHandler.post(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void stopReadRSSIHandler() {
        try {
            // Removing the one pending post ends the chain, because the runnable only reschedules
            // itself while it runs.
            mHandler.removeCallbacks(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取设备的RSSI
     */
    private void readNutRSSI() {
        if (mNut != null) {
            sendDeviceCmdMsgToService(DeviceCmdFactory.createReadRSSICmd(mNut.bleDeviceId));
        }
    }

    /**
     * Returns true when no device is loaded or when a message concerns another device. A null id
     * is dropped too, because equals(null) is false.
     */
    private boolean isNeedDrop(String deviceId) {
        if (mNut == null
                || !mNut.bleDeviceId.equals(deviceId)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages can still arrive while the activity is closing, and updates to a finishing
        // screen are skipped.
        if (isFinishing()) {
            return;
        }
        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }
        String deviceId = bundle.getString(MessageConst.KEY_DEVICE_ID, null);
        switch (msg.what) {
            case MessageConst.MSG_DEVICE_DISCONNECT:
                if (!isNeedDrop(deviceId)) {
                    mNut.nutStatus = Nut.STATUS_DISCONNECT;
                    updateFragmentStatus(mNut);
                }
                break;
            case MessageConst.MSG_DEVICE_SCANNED:
            case MessageConst.MSG_DEVICE_CONNECTING:
                if (!isNeedDrop(deviceId)) {
                    // getInt returns 0 when the extra is missing, and that 0 is then shown as the
                    // RSSI.
                    int rssi = bundle.getInt(MessageConst.KEY_EXTRA_VALUE);
                    mNut.rssi = rssi;
                    updateFragmentStatus(mNut);
                }
                break;
            case MessageConst.MSG_DEVICE_CONNECTED:
                if (!isNeedDrop(deviceId)) {
                    mNut.nutStatus = Nut.STATUS_BINDING;
                    updateFragmentStatus(mNut);
                }
                break;
            case MessageConst.MSG_DEVICE_CONNECT_FAIL:
                if (!isNeedDrop(deviceId)) {
                    // Type 0 is the only type whose snackbar action opens the repair screen.
                    showRepairSnack(0);
                }
                break;
            case MessageConst.MSG_DEVICE_CONTROL_RESPONSE:
                handleDeviceControlCallback(bundle);
                break;
        }
    }

    public void sendCallDeviceMessage(boolean isRing) {
        // Only a connected device gets a ring command; otherwise the ring flag stays unchanged.
        if (mNut == null || !mNut.isConnectedStatus()) {
            return;
        }
        isDeviceRing = isRing;
        sendDeviceCmdMsgToService(DeviceCmdFactory.createCallCmd(mNut.bleDeviceId, isRing));
    }

    private void handleDeviceControlCallback(Bundle bundle) {
        if (bundle == null) {
            Timber.e("device control callback fail, command is null.");
            return;
        }
        int cmdCode = DeviceCmdFactory.parseCmdCode(bundle);
        String deviceId = DeviceCmdFactory.parseDeviceId(bundle);
        if (isNeedDrop(deviceId)) {
            return;
        }
        switch (cmdCode) {
            case 51:
                boolean result = DeviceCmdFactory.parseBooleanResult(bundle);
                // The ring control is enabled again whether the command succeeded or not, so the
                // user can retry.
                setDeviceRingEnable(true);
                if (result) {
                    ToastUtils.debugErr(this, getString(R.string.toast_success));
                } else {
                    ToastUtils.debugErr(this, getString(R.string.toast_fail_retry));
                }
                break;
            // 读取Nut的RSSI值
            case 52:
                // Uses the same fragment refresh path as the scan messages, but for the answer to
                // the periodic read command.
                int rssi = DeviceCmdFactory.parseIntResult(bundle);
                mNut.rssi = rssi;
                updateFragmentStatus(mNut);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMessenger();
        setContentView(R.layout.activity_fragment_container);
        Intent intent = checkNotNull(getIntent());
        Nut nut = intent.getParcelableExtra("nut");
        mNut = checkNotNull(nut);
        setDefaultTitle(mNut != null ? mNut.name : "");
        setDefaultTitleColor(getResColor(R.color.c2));
        showFindDeviceFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindBleService();
    }

    @Override
    protected void onStop() {
        // Stopping the poll first keeps a scheduled read from sending a command after the service
        // is unbound.
        stopReadRSSIHandler();
        unBindBleService();
        super.onStop();
    }

    @Override
    protected void serviceConnected() {
        // Both calls need the bound service to send commands, so they wait for this callback
        // instead of running in onCreate.
        startFindDevice();
        startReadRSSIHandler();
    }

    @Override
    public void onBackPressed() {
        if (isDeviceRing) {
            // Silences a ringing device before leaving; the command is only sent if the device is
            // still connected.
            sendCallDeviceMessage(false);
        }
        super.onBackPressed();
    }

    private void showRepairSnack(final int type) {
        SnackUtils.showError(findViewById(R.id.ll_fragment_box_root),
                R.string.repair_connect_error_tips, R.string.repair_connect_error_action,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 0) {
                            Intent intent = new Intent(FindDeviceActivity.this, RepairActivity.class);
                            pushActivity(intent);
                        }
                    }
                });
    }

    @Override
    protected int provideNavigationIcon() {
        return R.drawable.ic_actionbar_back_dark;
    }


    private Fragment getFragmentByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void showFindDeviceFragment() {
        String tag = FindDeviceFragment.TAG;
        FindDeviceFragment fragment = (FindDeviceFragment) getFragmentByTag(tag);

        // Looking up the tag first reuses the fragment that the manager restores after recreation,
        // so no second copy is added.
        if (fragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = FindDeviceFragment.newInstance();
            transaction.add(R.id.fl_frame_container, fragment, tag);
            transaction.commit();
        }
    }

    //开始寻找Nut
    private void startFindDevice() {
        // This helper and the other fragment helpers below do nothing when the fragment is absent.
        FindDeviceFragment fragment = (FindDeviceFragment) getFragmentByTag(FindDeviceFragment.TAG);

        if (fragment != null) {
            fragment.startFindDevice();
        }
    }

    private void updateFragmentStatus(Nut nut) {
        FindDeviceFragment fragment = (FindDeviceFragment) getFragmentByTag(FindDeviceFragment.TAG);

        if (fragment != null) {
            fragment.updateViewStatus(nut);
        }
    }


    private void setDeviceRingEnable(boolean enable) {
        FindDeviceFragment fragment = (FindDeviceFragment) getFragmentByTag(FindDeviceFragment.TAG);
        if (fragment != null) {
            fragment.setDeviceRingEnable(enable);
        }
    }

}
