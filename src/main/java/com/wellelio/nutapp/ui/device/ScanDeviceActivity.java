/*
 * The screen's work turns on mPairingDevice: pairDevice sets it and stops the scan, handleMessage
 * acts only on service messages carrying that tracker's id, and it is cleared once the bind result
 * or a failure arrives, which also lets the next tap start a new pairing. On a positive bind
 * result createNut builds the record and bindNutToServer sends it with RxJava, handling the reply
 * on the main thread in saveBoundNut or releaseNut. onStart binds the BLE service and scans;
 * onStop stops the scan, aborts a pairing in progress, hands scanning back to the service and
 * unbinds. Failure paths hide the loading dialog and scan again, releaseNut only while the screen
 * is at least started.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.ScannedDevice;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Adds a tracker: lists the trackers near the phone that are not bound yet (extra "nuts" holds the
 * bound ones) and binds the one the user taps. BLEService connects it (message 40) and pairs it
 * (bind command, result message 42); then the server binds it to the account, it is stored, and
 * the screen returns to the list. When the server refuses, its error is shown and BLEService lets
 * the tracker go again.
 */
public class ScanDeviceActivity extends BaseActivity {
    /**
     * 10 * 1000 * 60 gives 600000, passed to setScanDuration in startScan.
     */
    private static final int SCAN_PERIOD = 10 * 1000 * 60;

    /**
     * The adapter is built on this same list object, so each change here must be followed by a
     * notify call for the rows to match.
     */
    private final List<ScannedDevice> mDevices = new ArrayList<>();
    private CommonAdapter<ScannedDevice> mAdapter;
    /**
     * Trackers the account already has, from the intent; when the extra is missing this is null
     * and no sighting is filtered out.
     */
    private ArrayList<Nut> mBoundNuts;
    /**
     * The tracker being connected and paired; null while the user picks one.
     */
    private ScannedDevice mPairingDevice;

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        // Messages for any other tracker, or arriving while no pairing runs or the screen is
        // closing, are dropped; this also ignores a disconnect that comes after the bind result
        // has cleared mPairingDevice.
        if (isFinishing() || mPairingDevice == null || bundle == null
                || !mPairingDevice.getDeviceId().equals(bundle.getString(MessageConst.KEY_DEVICE_ID))) {
            return;
        }

        switch (msg.what) {
            case MessageConst.MSG_DEVICE_CONNECTED: // connected
                // Connecting alone does not bind; the bind command is sent only once the service
                // reports the link is up.
                sendDeviceCmdMsgToService(DeviceCmdFactory.createBindCmd(mPairingDevice.getDeviceId()));
                break;
            case MessageConst.MSG_DEVICE_BIND_RESPONSE: // bind result
                ScannedDevice device = mPairingDevice;
                // Cleared before the outcome is handled so that any further message about this
                // tracker is ignored.
                mPairingDevice = null;
                // A missing result flag counts as a failed bind.
                if (bundle.getBoolean(MessageConst.KEY_EXTRA_RESULT, false)) {
                    bindNutToServer(createNut(device));
                } else {
                    showPairingFailed(R.string.bind_connect_oauth_error);
                }
                break;
            case MessageConst.MSG_DEVICE_CONNECT_FAIL: // connect fail
            case MessageConst.MSG_DEVICE_DISCONNECT: // disconnected
                // A drop at any point before the bind result ends the pairing the same way as a
                // failed connect.
                mPairingDevice = null;
                showPairingFailed(R.string.repair_connect_error_tips);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMessenger();
        setContentView(R.layout.activity_scan_device);
        setDefaultTitle(R.string.home_add_bind);

        mBoundNuts = getIntent().getParcelableArrayListExtra("nuts");
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindBleService();
        startScan();
    }

    @Override
    protected void onStop() {
        // Scanning stops first so no more sightings reach the list while the screen is hidden.
        CentralManager.getInstance().stopScan();
        if (mPairingDevice != null) {
            // A pairing cut short by leaving the screen is aborted in the service and its dialog
            // hidden, so coming back starts from the list.
            sendDeviceCmdMsgToService(DeviceCmdFactory.createAbortBindCmd(mPairingDevice.getDeviceId(), false));
            mPairingDevice = null;
            LoadingDialogFragment.hide(this);
        }
        // This screen's scan replaced the service's scheduled one, which starts again.
        sendMsgToService(MessageConst.MSG_RESTART_SCHEDULE_SCAN);
        unBindBleService();
        super.onStop();
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        mAdapter = new CommonAdapter<ScannedDevice>(this, R.layout.item_list_cell, mDevices) {
            @Override
            protected void convert(ViewHolder holder, ScannedDevice device, int position) {
                // Each row shows the name and a near or far label from the signal strength of the
                // sighting kept for it.
                holder.setText(R.id.tv_title, device.name);
                holder.setText(R.id.tv_detail, getString(device.isSignalStrong() ?
                        R.string.home_nut_status_near : R.string.home_nut_status_far));
            }
        };
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // A position outside the current list is ignored rather than read.
                if (position >= 0 && position < mDevices.size()) {
                    pairDevice(mDevices.get(position));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Long presses are not consumed.
                return false;
            }
        });
        recyclerView.setAdapter(mAdapter);

        findViewById(R.id.tv_pair_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from the guide, onStart scans again.
                Intent intent = new Intent(ScanDeviceActivity.this, PairGuideDetailActivity.class);
                intent.putExtra("title", getString(R.string.bind_guide_title));
                intent.putExtra("subtitle", getString(R.string.device_pair_guide_subtitle));
                intent.putExtra("image_res_id", R.drawable.img_pair_guide_1);
                showActivity(intent);
            }
        });
    }

    private void startScan() {
        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();
        builder.setScanMode(2);
        builder.setScanDuration(SCAN_PERIOD);
        builder.setScanFilterConfigs(BleUtil.getScanFilterConfig(false));

        CentralManager.getInstance().startScan(false, builder.build(), new ScanCallback() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onScanFailed(int errorCode) {
            }

            @Override
            public void onScanning(ScanDevice scanDevice) {
                // Called for each sighting, repeats of the same tracker included;
                // processScannedDevice merges them.
                processScannedDevice(new ScannedDevice(scanDevice));
            }

            @Override
            public void onScanFinished(List<ScanDevice> deviceList) {
            }
        });
    }

    private void processScannedDevice(ScannedDevice device) {
        // Trackers already bound to the account are never listed.
        if (mBoundNuts != null) {
            for (Nut nut : mBoundNuts) {
                if (device.getDeviceId().equals(nut.bleDeviceId)) {
                    return;
                }
            }
        }
        // A device equal to a listed one, by ScannedDevice.equals, replaces it in place and keeps
        // its row; any other is appended at the end.
        int index = mDevices.indexOf(device);
        if (index >= 0) {
            mDevices.set(index, device);
        } else {
            mDevices.add(device);
        }
        // The whole list is refreshed on each sighting.
        mAdapter.notifyDataSetChanged();
    }

    private void pairDevice(ScannedDevice device) {
        // Only one tracker is paired at a time; taps while one is in progress do nothing.
        if (mPairingDevice != null) {
            return;
        }
        mPairingDevice = device;
        // Scanning stops before the pair request; showPairingFailed or releaseNut start it again
        // if pairing fails, while on success the screen finishes.
        CentralManager.getInstance().stopScan();
        LoadingDialogFragment.show(this);

        // The service gets the tracker's scan details, name, signal, address, product and pairing
        // status, and its replies come back through handleMessage.
        Bundle bundle = new Bundle();
        bundle.putString(MessageConst.KEY_DEVICE_NAME, device.name);
        bundle.putInt(MessageConst.KEY_DEVICE_RSSI, device.getRssi());
        bundle.putString(MessageConst.KEY_DEVICE_ADDRESS, device.getAddress());
        bundle.putInt(MessageConst.KEY_PRODUCT_ID, device.productId);
        bundle.putInt(MessageConst.KEY_PAIR_STATUS, device.pairingStatus);
        sendMsgToService(MessageConst.MSG_DEVICE_PAIR_REQUEST, bundle);
    }

    private void showPairingFailed(int resId) {
        // Used for failures on the tracker's side; a new scan starts at once so the user can pick
        // again.
        LoadingDialogFragment.hide(this);
        ToastUtils.show(this, resId);
        startScan();
    }

    /**
     * The new tracker of the user: the product's default category and its settings, and the
     * user's device password, which pairing gave the tracker.
     */
    protected Nut createNut(ScannedDevice device) {
        Nut nut = new Nut();
        nut.bleDeviceId = device.getDeviceId();
        // The tag id is set to the same value as the BLE device id.
        nut.tagId = nut.bleDeviceId;
        nut.productId = device.productId;
        // The record starts in the binding status, before the server has answered.
        nut.nutStatus = Nut.STATUS_BINDING;
        nut.category = TargetUtils.defaultDeviceCategory();
        nut.name = getString(nut.categoryNameResId());
        nut.initDefaultConfigByCategory();
        User user = MyUserManager.getInstance().getUser();
        // Without a logged-in user the device password is left unset.
        if (user != null) {
            nut.setDevicePassword(user.devicePwMsb, user.devicePwLsb);
        }
        return nut;
    }

    private void bindNutToServer(final Nut nut) {
        // The request runs on an io thread and its reply is handled on the main thread, where the
        // dialog and the screen are touched.
        AppRetrofit.getNutApi().bindNut("v3", "create", new UpdateNutRequestBody(nut))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String result) {
                        // A reply that arrives can still carry an API error, so it is checked
                        // before its data is used.
                        ApiError error = AppRetrofit.handleApiError(result, true);
                        if (error == null) {
                            saveBoundNut(nut, AppRetrofit.parseResponseToJson(result).optJSONObject("data"));
                        } else {
                            releaseNut(nut, error);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network failures are turned into the same ApiError form, so both failure
                        // kinds end in releaseNut.
                        releaseNut(nut, HandleErrorHelper.handleNetworkError(e));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Takes the server's id, uuid and times, so that later syncs find the same row.
     */
    private void saveBoundNut(Nut nut, JSONObject data) {
        // Without a data object the tracker is stored with only its local fields; inside it, a
        // missing number reads as 0 and a missing uuid as an empty string, as org.json's opt
        // methods give.
        if (data != null) {
            nut.id = data.optInt("id");
            nut.uuid = data.optString("uuid");
            nut.createTime = data.optLong("createTime");
            nut.updateTime = data.optLong("updateTime");
        }
        // Stored locally only after the server accepted it; the screen then closes and returns to
        // the list.
        insertNutToDB(nut);
        LoadingDialogFragment.hide(this);
        ToastUtils.show(this, R.string.toast_bind_success);
        finish();
    }

    private void releaseNut(Nut nut, ApiError error) {
        LoadingDialogFragment.hide(this);
        HandleErrorHelper.showApiErrorMsg(this, error.errorCode, error.errorMsg);
        Bundle bundle = new Bundle();
        bundle.putString(MessageConst.KEY_DEVICE_ID, nut.bleDeviceId);
        // The tracker id is sent so the service drops the cached controller of exactly this
        // tracker.
        sendMsgToService(MessageConst.MSG_DELETE_CACHE_CONTROLLER, bundle);
        // A stopped screen scans again in onStart.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            startScan();
        }
    }
}
