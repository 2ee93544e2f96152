/*
 * Runs the settings screen for one tracker device, the Nut passed in the "nut" intent extra. It
 * keeps the status header, the action button and the sliding settings panel in step with three
 * sources: Bluetooth service messages, the device's database live data, and results returned by
 * child screens. While the screen is resumed, a main-thread handler asks the service for the
 * signal strength every 3.5 seconds, and handleMessage turns the replies into status text.
 * Declaring or revoking loss, leaving a shared device and firmware updates each open a tagged
 * dialog. Its positive button is routed through onClick(DialogFragment, int) to a network call,
 * and that call writes mNut back through updateNutToDB.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CheckFirmwareVersionRequestBody;
import com.wellelio.nutapp.rxApi.model.DeclareLosingRequestBody;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.ScrollableViewHelper;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.SlidingUpPanelLayout;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.DeleteNutDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.TempSilentBLDialog;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.GuidePrefUtils;
import com.wellelio.nutapp.util.SnackUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.NutViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class NutSettingActivity extends BaseActivity implements View.OnClickListener,
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    /**
     * Request codes let onActivityResult tell which child screen returned, and therefore which
     * fields of the returned Nut to apply.
     */
    private static final int REQUEST_CODE_ALERT_MODE = 10;
    private static final int REQUEST_CODE_FIND_PHONE = 11;
    private static final int REQUEST_CODE_SHARE_MANAGER = 12;

    /**
     * Dialog tags are the only way onClick(DialogFragment, int) tells apart the confirmations it
     * receives, so each tag must stay unique and match the show() call that uses it.
     */
    private static final String DIALOG_TAG_DECLARE = "declare_lost";
    private static final String DIALOG_TAG_REVOKE = "declare_revoke";
    private static final String DIALOG_TAG_SUB_DELETE_SHARED = "sub_delete_shared";

    /**
     * Bound to the main looper, so the RSSI polling runnable and its view updates run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    /**
     * The device being shown. The live data observer and the alert-mode result replace the whole
     * object, while other paths mutate it in place. Some methods null-check it and others
     * dereference it directly.
     */
    public Nut mNut;

    private SlidingUpPanelLayout mLayout;
    private NestedScrollView mScrollableView;

    private TrickCircleImageView mAvatar;
    private TextView mTvDebugInfo;
    /**
     * Cached test-user header text; RSSI replies append "rssi:" to it without changing it, so the
     * debug text never grows.
     */
    private String mDebugInfo;
    /**
     * Countdown that refreshes the remaining silent time once a second; tempSilentTimeCDTStart and
     * tempSilentTimeCDTStop keep at most one alive.
     */
    private CountDownTimer tempSilentTimeCDT;

    /**
     * Self-reposting poll: each run sends one RSSI read and schedules the next 3500 ms later, so
     * the chain only ends when stopReadRSSIHandler removes the pending callback.
     */
    private Runnable mReadRSSIRunnable = new Runnable() {
        @Override
        public void run() {
            readNutRSSI();
            mHandler.postDelayed(mReadRSSIRunnable, 3500);
        }
    };

    /**
     * Posts without delay, so the first reading is requested as soon as the screen resumes; it is
     * paired with stopReadRSSIHandler in onPause.
     */
    private void startReadRSSIHandler() {
        try {
            mHandler.post(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeCallbacks drops every pending post of the runnable, which breaks the chain no matter
     * how many were queued.
     */
    private void stopReadRSSIHandler() {
        try {
            mHandler.removeCallbacks(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sends the request; the value comes back later as a DCMD_CALLBACK_RSSI control response
     * handled in handleDeviceControlCallback.
     */
    private void readNutRSSI() {
        if (mNut != null) {
            sendDeviceCmdMsgToService(DeviceCmdFactory.createReadRSSICmd(mNut.bleDeviceId));
        }
    }

    /**
     * 设备ID比较
     *
     * @param deviceId
     * @return true:需要丢弃返回值
     */
    private boolean isNeedDrop(final String deviceId) {
        // The service broadcasts messages for every device, so anything whose id is not this Nut's
        // is discarded; a missing id (null) never equals bleDeviceId and is dropped too.
        if (mNut == null || !mNut.bleDeviceId.equals(deviceId)) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches messages from the Bluetooth service; every branch except the control response
     * filters by device id first.
     */
    @Override
    public void handleMessage(Message msg) {
        // Once finishing, views may already be gone, so late service messages are ignored.
        if (isFinishing()) return;

        Bundle data = msg.getData();
        if (data == null) {
            return;
        }

        // Defaults to null, so messages without a device id fall into isNeedDrop and are dropped.
        String deviceId = data.getString(MessageConst.KEY_DEVICE_ID, null);

        switch (msg.what) {
            case MessageConst.MSG_DEVICE_CONTROL_RESPONSE: {
                handleDeviceControlCallback(data);
                break;
            }
            // Scanning and connecting messages carry the RSSI in KEY_EXTRA_VALUE; when it is
            // absent Bundle.getInt yields 0.
            case MessageConst.MSG_DEVICE_SCANNED:
            case MessageConst.MSG_DEVICE_CONNECTING: {
                if (!isNeedDrop(deviceId)) {
                    updateNearbyStateText(data.getInt(MessageConst.KEY_EXTRA_VALUE));
                }
                break;
            }
            case MessageConst.MSG_DEVICE_CONNECTED: {
                if (!isNeedDrop(deviceId)) {
                    // A connection proves the device is back, so a locally losing device is shown
                    // as bound again; the change is only in memory and is not saved to the
                    // database here.
                    if (mNut.nutStatus == Nut.STATUS_LOSING) {
                        mNut.nutStatus = Nut.STATUS_BINDING;
                        setNutStatusDetail(mNut);
                    }
                    // When the service flags this result, a repair snack of type 2 (adapter error)
                    // is shown with code 0.
                    if (data.getBoolean("bluetooth_service_extra_result", false)) {
                        showRepairSnack(2, 0);
                    }
                }
                break;
            }
            case MessageConst.MSG_DEVICE_CONNECT_FAIL: {
                if (!isNeedDrop(deviceId)) {
                    // The service's error value becomes the code shown in angle brackets in the
                    // repair snack.
                    showRepairSnack(0, data.getInt("bluetooth_service_extra_value"));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the RSSI and rewrites the status for any device state. Bound devices read "online",
     * all others read "nearby", followed by "｜", the distance label and the signal distance.
     */
    private void updateNearbyStateText(int rssi) {
        if (mNut != null) {
            mNut.rssi = rssi;
        } else {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        if (mNut.nutStatus == Nut.STATUS_BINDING) {
            stringBuilder.append(getString(R.string.home_nut_status_online));
        } else {
            stringBuilder.append(getString(R.string.home_nut_status_nearby));
        }
        stringBuilder.append("｜")
                .append(getString(R.string.nut_detail_status_distance))
                .append(" ").append(mNut.getSignalDistance());

        TextView tvStatus = findViewById(R.id.tv_status);
        tvStatus.setText(stringBuilder.toString());
    }

    /**
     * 错位型号错误
     *
     * @param type
     */
    private void showRepairSnack(final int type, int code) {
        // The message is the tips text followed by the code in angle brackets, for example code
        // 133 gives "...<133>". The action button opens the header tip for type 2 or
        // RepairActivity for type 0; any other type makes the action do nothing.
        SnackUtils.showError(findViewById(R.id.rl_nut_setting_top),
                String.format(Locale.getDefault(), "%s<%d>", getString(R.string.repair_connect_error_tips), code),
                getString(R.string.repair_connect_error_action), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 2) { // 适配器错误
                            // The header tip is only revealed here and hidden again by its own
                            // button; nothing else in this screen toggles it.
                            final View fl_header_tips = findViewById(R.id.fl_header_tips);
                            TextView tv_header_tips = findViewById(R.id.tv_header_tips);
                            tv_header_tips.setText(R.string.repair_tips_adapter_error);
                            fl_header_tips.setVisibility(View.VISIBLE);
                            Button btn_header_tips = findViewById(R.id.btn_header_tips);
                            btn_header_tips.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fl_header_tips.setVisibility(View.GONE);
                                }
                            });
                        } else if (type == 0) {
                            Intent intent = new Intent(NutSettingActivity.this, RepairActivity.class);
                            pushActivity(intent);
                        }
                    }
                });
    }

    /**
     * Only the RSSI read callback is acted on; every other command code passes through without
     * effect.
     */
    private void handleDeviceControlCallback(Bundle extra) {
        if (extra == null) {
            Timber.e("device control callback fail, command is null.");
            return;
        }

        int cmdCode = DeviceCmdFactory.parseCmdCode(extra);
        String deviceId = DeviceCmdFactory.parseDeviceId(extra);

        if (isNeedDrop(deviceId)) {
            return;
        }

        // 读取RSSI的回调
        if (cmdCode == DeviceCmdFactory.DCMD_CALLBACK_RSSI) {
            // Besides the status text, test users see the debug block with the latest RSSI
            // appended, and the block is rebuilt first if it was never filled.
            int rssi = DeviceCmdFactory.parseIntResult(extra);
            updateConnectStateText(rssi);
            if (MyUserManager.getInstance().isTestUser()) {
                if (TextUtils.isEmpty(mDebugInfo)) {
                    mDebugInfo = appendTestInfo();
                }
                mTvDebugInfo.setText(mDebugInfo + "rssi:" + rssi);
            }
        }
    }

    /**
     * Always records the RSSI, but only rewrites the status text while the device is bound, so the
     * lost and offline texts built by setNutStatusDetail are not overwritten by signal readings.
     */
    private void updateConnectStateText(int rssi) {
        if (mNut != null) {
            mNut.rssi = rssi;
        } else {
            return;
        }

        if (mNut.nutStatus == Nut.STATUS_BINDING) {
            TextView tvStatus = findViewById(R.id.tv_status);
            tvStatus.setText(getString(R.string.home_nut_status_online)
                    + "｜"
                    + getString(R.string.nut_detail_status_distance)
                    + " " + mNut.getSignalDistance());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The messenger is set up before the layout so service messages have a receiver from the
        // start; binding itself waits for onStart.
        initMessenger();

        setContentView(R.layout.activity_nut_setting);
        Intent intent = checkNotNull(getIntent());
        // mNut must be set before initView and subscribeUi because both read it to build the views
        // and pick the live data.
        mNut = checkNotNull(intent.getParcelableExtra("nut"));
        setDefaultTitle(mNut != null ? mNut.name : "");
        setDefaultTitleColor(getResColor(R.color.c5));

        // After a fresh bind the caller can ask for the permission-center prompt, which is shown
        // before the panel is built.
        if (getIntent().getBooleanExtra("show_bind_guide", false)) {
            // 打开权限中心界面
            showBindGuideOpenPermission();
        }
        initView();

        //先订阅base on db live data if user update the nut data
        NutViewModel nutViewModel = getNutVM(mNut != null ? mNut.bleDeviceId : "");
        subscribeUi(nutViewModel);

        //For test to print some info
        if (MyUserManager.getInstance().isTestUser()) {
            mDebugInfo = appendTestInfo();
            mTvDebugInfo.setText(mDebugInfo);
        } else {
            mDebugInfo = null;
            mTvDebugInfo.setText("");
        }
    }


    /**
     * Each database change replaces mNut with the new record. copyRSSI carries the last live
     * signal over from the previous object, so the distance text survives the swap. A null record
     * means the device is gone, and the screen closes.
     */
    private void subscribeUi(@Nullable NutViewModel vm) {
        if (vm != null) {
            vm.getObservableNut().observe(this, new Observer<Nut>() {
                @Override
                public void onChanged(Nut newNut) {
                    if (newNut != null) {
                        newNut.copyRSSI(mNut);
                        mNut = newNut;
                        setDefaultTitle(mNut.name);
                        setNutStatusDetail(mNut);
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Persists whatever is currently in mNut; callers change fields first, then call this.
     */
    private void updateNut() {
        updateNutToDB(mNut);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding in onStart and unbinding in onStop keeps the service connection limited to the
        // visible period; serviceConnected runs once the bind completes.
        bindBleService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Polling runs only between onResume and onPause, so no RSSI reads are sent while the
        // screen is covered.
        startReadRSSIHandler();
    }

    @Override
    protected void onPause() {
        stopReadRSSIHandler();

        super.onPause();
    }

    @Override
    protected void onStop() {
        unBindBleService();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so it cannot tick into destroyed views.
        if (tempSilentTimeCDT != null) {
            tempSilentTimeCDT.cancel();
            tempSilentTimeCDT = null;
        }

        super.onDestroy();
    }

    /**
     * Every service connection refreshes the battery level, but firmware is read from the device
     * only when no version is cached on the Nut yet.
     */
    @Override
    protected void serviceConnected() {
        if (mNut != null) {
            sendDeviceCmdMsgToService(DeviceCmdFactory.createReadBatteryCmd(mNut.bleDeviceId));
            // 固件版本本地缓存
            if (TextUtils.isEmpty(mNut.firmware)) {
                sendDeviceCmdMsgToService(DeviceCmdFactory.createReadFirmwareCmd(mNut.bleDeviceId));
            }
        }
    }

    private void initView() {
        // Fills the header before the panel so the action button and battery icon reflect mNut
        // from the first frame.
        setNutStatusDetail(mNut);
        mTvDebugInfo = findViewById(R.id.tv_debug_info);

        mLayout = findViewById(R.id.sliding_layout);
        // The collapsed panel height is derived from a 310 value through
        // UIUtils.heightScreenTopMargin, which adapts it to the screen height.
        mLayout.setPanelHeight((int) UIUtils.heightScreenTopMargin(this, 310));
        // 设置可滚动View
        mScrollableView = findViewById(R.id.nsv_slidingup_dragview);
        // The custom helper lets the panel know when the nested scroll view is at its top or
        // bottom, so dragging hands over between panel and content.
        mLayout.setScrollableViewHelper(new NestedScrollableViewHelper());
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });
        initPanelSlideDragView();

        // When the guide preference says to show it, the panel is raised to its anchored state
        // after 1200 ms; the null check covers the activity going away in the meantime.
        if (GuidePrefUtils.isShowGuideWithAutoSave(this, "guide_setting_panel_anchored")) {
            mLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLayout != null) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    }
                }
            }, 1200);
        }
    }

    /**
     * Fills the settings rows from mNut and wires their clicks to onClick(View); nothing is set up
     * when no device was passed.
     */
    private void initPanelSlideDragView() {
        if (mNut == null) return;

        final boolean isMine = mNut.isMine;

        findViewById(R.id.tv_setting_location_history).setOnClickListener(this);
        TextView tvLocationHistStatus = findViewById(R.id.tv_setting_location_history_status);
        tvLocationHistStatus.setText(mNut.isNewFoundLocation ? getString(R.string.home_new_find) : "");

        // Alert mode, find-phone and temporary silence rows only apply to the owner, so they are
        // hidden for devices shared with this user.
        findViewById(R.id.fl_setting_alert_mode).setVisibility(isMine ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_setting_alert_mode).setOnClickListener(this);
        TextView tvAlertModeStatus = findViewById(R.id.tv_setting_alert_mode_open);
        tvAlertModeStatus.setText(mNut.isAlertMode() ? getString(R.string.on) : getString(R.string.off));

        findViewById(R.id.fl_setting_find_phone).setVisibility(isMine ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_setting_find_phone).setOnClickListener(this);
        TextView tvFindPhoneStatus = findViewById(R.id.tv_setting_find_phone_open);
        tvFindPhoneStatus.setText(mNut.isFindPhoneAlertOpen() ? getString(R.string.on) : getString(R.string.off));

        findViewById(R.id.fl_setting_temp_silent).setVisibility(isMine ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_setting_temp_silent).setOnClickListener(this);
        TextView tvTempSilent = findViewById(R.id.tv_setting_temp_silent_time);
        tvTempSilent.setText(mNut.tempSilentRemainingTime());
        // A silence period that is still running on entry restarts the countdown so the remaining
        // time keeps updating.
        if (mNut.isTempSilentOpen()) {
            tempSilentTimeCDTStart();
        }

        findViewById(R.id.tv_setting_share_manage).setOnClickListener(this);
        String shareDesc = "";
        // The owner sees the number of people the device is shared with, for example 3 users gives
        // "3", and nothing when there are none; a receiving user sees the name of the first shared
        // user instead.
        if (mNut.isMine) {
            if (mNut.sharedUsers != null) {
                int shareUserCount = mNut.sharedUsers.size();
                if (shareUserCount > 0) {
                    shareDesc += shareUserCount;
                }
            }
        } else {
            if (mNut.sharedUsers != null && mNut.sharedUsers.size() > 0) {

                shareDesc = mNut.sharedUsers.get(0).name;
            }
        }
        ((TextView) findViewById(R.id.tv_setting_share_manage_text)).setText(shareDesc);

        findViewById(R.id.tv_setting_dfu).setOnClickListener(this);
        // The new-firmware badge is only toggled for devices that support DFU; otherwise it keeps
        // its layout default.
        if (mNut.isDfuEnabled()) {
            findViewById(R.id.tv_setting_dfu_new).setVisibility(
                    mNut.hasNewFirmwareLocally() ? View.VISIBLE : View.GONE);
        }

        findViewById(R.id.tv_setting_about_device).setOnClickListener(this);

        setBatteryLevelIcon(mNut);

        findViewById(R.id.tv_setting_permission).setOnClickListener(this);
        findViewById(R.id.tv_setting_help).setOnClickListener(this);
    }

    /**
     * Routes clicks from the avatar, the settings rows and the action button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_avatar:
                requestAboutNutActivity();
                break;
            case R.id.tv_setting_location_history: {
                requestMapLocation();
                break;
            }
            case R.id.tv_setting_about_device: {
                requestAboutNutActivity();
                break;
            }
            case R.id.tv_setting_alert_mode: {
                if (mNut != null) {
                    requestAlertModeActivity();
                }
                break;
            }
            case R.id.tv_setting_find_phone: {
                requestFindPhoneActivity();
                break;
            }
            case R.id.tv_setting_temp_silent: {
                if (mNut != null) {
                    if (mNut.isTempSilentOpen()) {
                        showTempSilentRemainingDialog();
                    } else {
                        showTempSilentDialog();
                    }
                }
                break;
            }
            case R.id.tv_setting_share_manage: {
                if (mNut != null) {
                    // The owner manages sharing, while a user the device was shared with can only
                    // remove it from their account.
                    if (mNut.isMine) {
                        requestShareManageActivity();
                    } else {
                        showSubDeleteSharedNut();
                    }
                }
                break;
            }
            case R.id.tv_setting_dfu: {
                // Firmware updates need Bluetooth on and a valid token. They also need an owned,
                // DFU-capable device with newer firmware cached, and the device must be bound or
                // disconnected. Other states, such as losing, just show a failure toast.
                if (!GeneralUtil.isBluetoothEnabled(this)) {
                    ToastUtils.show(this, R.string.dmsg_dfu_bluetooth_off);
                    return;
                }

                if (checkUserTokenValid()) {
                    if (mNut == null || !mNut.isMine
                            || !mNut.isDfuEnabled()
                            || !mNut.hasNewFirmwareLocally()) {
                        ToastUtils.show(this, R.string.settings_firmware_is_new);
                    } else if (mNut.nutStatus == Nut.STATUS_BINDING
                            || mNut.nutStatus == Nut.STATUS_DISCONNECT) {
                        //更新
                        tryToDfu();
                    } else {
                        ToastUtils.show(this, R.string.toast_fail);
                    }
                }
                break;
            }
            case R.id.tv_setting_permission: {
                requestPermissionStatus();
                break;
            }
            case R.id.tv_setting_help: {
                requestHelpActivity();
                break;
            }
            case R.id.bt_action: {
                // The action button's meaning is read back from its label, so these strings must
                // match the ones set in setNutStatusDetail for each status.
                String actionLabel = ((Button) findViewById(R.id.bt_action)).getText().toString();
                if (actionLabel.equals(getString(R.string.home_btn_call_device))) {
                    requestFindDevice();
                } else if (actionLabel.equals(getString(R.string.settings_declare_lost))) {
                    showDeclareLostDialog();
                } else if (actionLabel.equals(getString(R.string.settings_cancel_declare_lost))) {
                    showDeclareRevokeDialog();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the test-user debug block as CRLF-separated lines from mNut, which must not be null
     * here; the battery line is only added when the level is above zero.
     */
    private String appendTestInfo() {
        final String BR = "\r\n";
        final StringBuilder builder = new StringBuilder();
        builder.append("Mac Address:").append(mNut.getMacAddress()).append(BR);
        builder.append("DeviceId:").append(mNut.bleDeviceId).append(BR);
        builder.append("Device Info:")
                .append(mNut.hardware).append("-")
                .append(mNut.firmware).append("-")
                .append(mNut.manufactureName).append(BR);
        builder.append("ProductId:").append(mNut.productId).append(BR);
        if (mNut.batteryLevel > 0) {
            builder.append("battery:").append(mNut.batteryLevel).append(BR);
        }
        builder.append("AD:").append(9).append(BR);
        builder.append("RF:").append(mNut.rfConfigs).append(BR);

        return builder.toString();
    }

    /**
     * Starts from the empty-battery icon and only picks a level icon when the device is connected
     * and reports a valid power value. The level checks run from full down to critically low, and
     * a value matching none of them falls back to full.
     */
    private void setBatteryLevelIcon(Nut data) {
        if (data == null) return;

        int icon = R.drawable.ic_list_battery_null;
        ImageView view = findViewById(R.id.iv_setting_about_nut_battery);
        if (data.isConnectedStatus()
                && data.isValidPower()) {
            if (data.isFullPower()) {
                icon = R.drawable.ic_list_battery_full_gray;
            } else if (data.isUnderFullPower()) {
                icon = R.drawable.ic_list_battery_under_full_gray;
            } else if (data.isHalfPower()) {
                icon = R.drawable.ic_list_battery_half_gray;
            } else if (data.isLowPower()) {
                icon = R.drawable.ic_list_battery_low_gray;
            } else if (data.isCriticallyLowPower()) {
                icon = R.drawable.ic_list_battery_critically_low_gray;
            } else {
                icon = R.drawable.ic_list_battery_full_gray;
            }

            if (view != null) {
                view.setImageResource(icon);
            }
        } else {
            if (view != null) {
                view.setImageResource(icon);
            }
        }
    }

    /**
     * Redraws the header for the device's status. Bound devices get the green "call device" button
     * with a ring icon. Losing devices get an orange ring when found and a "cancel declare lost"
     * button. Any other status gets "declare lost". Both of the latter show the location distance
     * when known.
     */
    private void setNutStatusDetail(Nut data) {
        if (data == null) return;

        mAvatar = findViewById(R.id.civ_avatar);
        mAvatar.setOnClickListener(this);
        // The avatar and the owner checks below read mNut rather than data; every shown caller
        // passes mNut, so both refer to the same object.
        MyImageLoader.loadNutAvatar(mAvatar, mNut);

        int trickType = TrickCircleImageView.TYPE_RING_COLORS_LINEAR;
        int actionBGRes = R.drawable.bg_btn_green_selector;
        int actionTVColor = R.color.btn_text_white_selector;
        String status;
        String actionLabel;
        boolean visibleBtn;
        int actionLeftRes = 0;
        switch (data.nutStatus) {
            case Nut.STATUS_BINDING: { //已绑定且在线
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(getString(R.string.home_nut_status_online))
                        .append("｜")
                        .append(getString(R.string.nut_detail_status_distance))
                        .append(" ")
                        .append(data.getSignalDistance());
                status = stringBuilder.toString();
                visibleBtn = true;
                actionLabel = getString(R.string.home_btn_call_device);
                actionLeftRes = R.drawable.btn_call_ring_white;
                break;
            }
            case Nut.STATUS_LOSING: {   //已声明丢失,显示距离信息
                trickType = TrickCircleImageView.TYPE_SWEEP_ROTATE;

                StringBuilder stringBuilder = new StringBuilder();
                String foundStatusText = getString(R.string.home_nut_status_offline);
                // Once the declared-lost device has been located, the text and ring switch from
                // offline to found.
                if (data.isFoundStatus(this)) {
                    trickType = TrickCircleImageView.TYPE_RING_ORANGE;
                    foundStatusText = getString(R.string.nut_state_found_title);
                }
                stringBuilder.append(foundStatusText);

                String distance = data.getLocationDistance(this);
                if (!TextUtils.isEmpty(distance)) {
                    stringBuilder.append("｜");
                    stringBuilder.append(getString(R.string.nut_detail_status_distance));
                    stringBuilder.append(" ");
                    stringBuilder.append(distance);
                }
                status = stringBuilder.toString();
                actionTVColor = R.color.btn_text_green_selector;
                actionBGRes = R.drawable.bg_btn_white_selector;
                // Only the owner may cancel or declare loss, so for shared devices the button
                // stays INVISIBLE, keeping its space in the layout.
                visibleBtn = mNut.isMine;
                actionLabel = getString(R.string.settings_cancel_declare_lost);
                break;
            }
            default: { //不在线
                actionTVColor = R.color.btn_text_green_selector;
                actionBGRes = R.drawable.bg_btn_white_selector;
                trickType = TrickCircleImageView.TYPE_SWEEP_ROTATE;

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(getString(R.string.home_nut_status_offline));

                String distance = data.getLocationDistance(this);
                if (!TextUtils.isEmpty(distance)) {
                    stringBuilder.append("｜");
                    stringBuilder.append(getString(R.string.nut_detail_status_distance));
                    stringBuilder.append(" ");
                    stringBuilder.append(distance);
                }

                status = stringBuilder.toString();
                visibleBtn = mNut.isMine;
                actionLabel = getString(R.string.settings_declare_lost);
                break;
            }
        }

        mAvatar.setTrickType(trickType);
        TextView tvStatus = findViewById(R.id.tv_status);
        tvStatus.setText(status);
        Button btnAction = findViewById(R.id.bt_action);
        btnAction.setVisibility(visibleBtn ? View.VISIBLE : View.INVISIBLE);
        btnAction.setText(actionLabel);
        btnAction.setTextColor(getResColor(actionTVColor));
        btnAction.setBackgroundResource(actionBGRes);
        btnAction.setOnClickListener(this);
        // A left icon is only added when the chosen status supplies one, which here is the bound
        // state.
        if (actionLeftRes != 0) {
            UIUtils.setCompoundDrawable(btnAction, actionLeftRes, true);
        }

        setBatteryLevelIcon(mNut);
    }


    /**
     * Shown once after binding; it cannot be dismissed by back or outside touch, so the user must
     * choose between acknowledging and opening the permission center.
     */
    private void showBindGuideOpenPermission() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(NutSettingActivity.this);
        builder.setTitle(R.string.toast_bind_success);
        builder.setMessage(R.string.dmsg_open_permission_when_bing_success);
        builder.setCancelable(false);
        builder.setCancelableOutside(false);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        builder.setPositiveButton(R.string.dbtn_open_permission, (fragment, which) -> {
            Intent intent = new Intent(NutSettingActivity.this, PermissionStatusActivity.class);
            showActivity(intent);
        });
        builder.create().show(this);
    }

    public void requestFindDevice() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("nut", mNut);
        showActivity(intent);
    }

    /**
     * 地图发现
     */
    public void requestMapLocation() {
        // Opening the map counts as seeing the new location, so the flag is cleared and saved
        // before leaving.
        if (mNut != null && mNut.isNewFoundLocation) {
            mNut.isNewFoundLocation = false;
            updateNutToDB(mNut);
        }
        final Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", mNut);
        pushActivity(intent);
    }

    /**
     * Opened for a result so onActivityResult can take back the edited alert settings.
     */
    public void requestAlertModeActivity() {
        Intent intent = new Intent(this, AlertModeSettingActivity.class);
        intent.putExtra("nut", mNut);
        showActivityForResult(intent, REQUEST_CODE_ALERT_MODE);
    }

    /**
     * Opened for a result so the find-phone on/off label can be refreshed on return.
     */
    public void requestFindPhoneActivity() {
        Intent intent = new Intent(this, FindPhoneActivity.class);
        intent.putExtra("nut", mNut);
        showActivityForResult(intent, REQUEST_CODE_FIND_PHONE);
    }


    /**
     * 暂时静默方法
     */
    public void showTempSilentDialog() {
        TempSilentBLDialog dialog = TempSilentBLDialog.newInstance();
        dialog.setOnTypeSelectedListener((type, bundle) -> {
            if (type == "temp_silent_time_confirm" &&
                    bundle != null) {
                int duration = bundle.getInt("temp_silent_duration");
                // A zero or negative duration leaves everything unchanged.
                if (duration > 0 && mNut != null) {
                    mNut.tempSilentTime = CalendarUtils.getTimestamp() + duration;
                    updateNut();
                    boolean onlyActiveRinging = false;
                    sendDeviceCmdMsgToService(DeviceCmdFactory.createDeviceAlarmCmd(mNut.bleDeviceId, onlyActiveRinging));

                    TextView tvTempSilentTime = findViewById(R.id.tv_setting_temp_silent_time);
                    if (tvTempSilentTime != null) {
                        tvTempSilentTime.setText(mNut.tempSilentRemainingTime());
                    }
                    ToastUtils.showWarn(this, R.string.pop_window_temp_silent_open);

                    tempSilentTimeCDTStart();
                }
            }
        });

        // Showing a fragment while the activity is finishing is skipped.
        if (!isFinishing()) {
            dialog.show(getSupportFragmentManager());
        }
    }

    /**
     * Restarts the silence countdown from the stored end time. For example, an end time 90 units
     * ahead gives a 90000 ms timer ticking every 1000 ms, since the difference is multiplied by
     * 1000. The existing timer is always stopped first so two never run at once.
     */
    public void tempSilentTimeCDTStart() {
        tempSilentTimeCDTStop();

        if (mNut != null && mNut.isTempSilentOpen()) {
            long countDownInterval = 1000;
            long duration = mNut.tempSilentTime - CalendarUtils.getTimestamp();
            tempSilentTimeCDT = new CountDownTimer(duration * 1000, countDownInterval) {

                @Override
                public void onTick(long millisUntilFinished) {
                    TextView tvTempSilentTime = findViewById(R.id.tv_setting_temp_silent_time);
                    if (tvTempSilentTime != null) {
                        // Each tick re-reads the remaining time from mNut instead of using
                        // millisUntilFinished, so the label follows the stored end time.
                        tvTempSilentTime.setText(mNut.tempSilentRemainingTime());
                    }
                }

                @Override
                public void onFinish() {
                    // At the end the label is cleared; the stored end time is left as it is.
                    TextView tvTempSilentTime = findViewById(R.id.tv_setting_temp_silent_time);
                    if (tvTempSilentTime != null) {
                        tvTempSilentTime.setText("");
                    }
                }
            };

            tempSilentTimeCDT.start();
        }
    }

    public void tempSilentTimeCDTStop() {
        if (tempSilentTimeCDT != null) {
            tempSilentTimeCDT.cancel();
            tempSilentTimeCDT = null;
        }
    }

    /**
     * Ends temporary silence at once, without showing any dialog. It zeroes the end time, saves
     * it, and sends an alarm command whose ringing mode follows the device's alert setting. Then
     * it stops the countdown; the label is cleared even when no device is loaded.
     */
    public void showTempSilentRemainingDialog() {
        if (mNut != null) {
            mNut.tempSilentTime = 0;
            updateNut();
            boolean onlyActiveRinging = mNut.isDeviceAlertEnable(this);
            sendDeviceCmdMsgToService(DeviceCmdFactory.createDeviceAlarmCmd(mNut.bleDeviceId, onlyActiveRinging));
            ToastUtils.showWarn(this, R.string.pop_window_temp_silent_close);

            tempSilentTimeCDTStop();
        }
        TextView tvTempSilentTime = findViewById(R.id.tv_setting_temp_silent_time);
        if (tvTempSilentTime != null) {
            tvTempSilentTime.setText("");
        }
    }

    public void requestShareManageActivity() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", mNut);
        showActivityForResult(intent, REQUEST_CODE_SHARE_MANAGER);
    }

    /**
     * The delete statistic is logged when the confirmation opens, before the user confirms or
     * cancels.
     */
    private void showSubDeleteSharedNut() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);

        DeleteNutDialogFragment.newInstance(mNut,
                getString(R.string.dmsg_delete_shared_nut), builder)
                .show(this, DIALOG_TAG_SUB_DELETE_SHARED);

        statsDeviceDeleteEvent(mNut, "value_shared");
    }

    private void requestDfuActivity() {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra("nut", mNut);
        showActivity(intent);
    }

    public void requestAboutNutActivity() {
        Intent intent = new Intent(this, AboutNutActivity.class);
        intent.putExtra("nut", mNut);
        showActivity(intent);
    }

    public void requestPermissionStatus() {
        Intent intent = new Intent(this, PermissionStatusActivity.class);
        showActivity(intent);
    }

    /**
     * The help page gets the product id as a query parameter, for example productId 12 gives
     * "...?pid=12"; this assumes mNut is set.
     */
    public void requestHelpActivity() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", TargetUtils.introductionUrl() + "?pid=" + mNut.productId);
        showActivity(intent);
    }

    @Override
    protected int provideNavigationIcon() {
        return R.drawable.ic_actionbar_back_white;
    }

    /**
     * Only RESULT_OK results are applied, and only while the activity is not finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CODE_ALERT_MODE: {
                if (data != null && !isFinishing()) {
                    // Alert mode returns a full Nut that replaces mNut, so any other changes made
                    // to the old object are dropped.
                    mNut = data.getParcelableExtra("nut");
                    if (mNut != null) {
                        TextView tvAlertModeStatus = findViewById(R.id.tv_setting_alert_mode_open);
                        tvAlertModeStatus.setText(mNut.isAlertMode() ? getString(R.string.on) : getString(R.string.off));
                    }
                }
                break;
            }
            case REQUEST_CODE_FIND_PHONE: {
                if (data != null && !isFinishing()) {
                    Nut nutData = data.getParcelableExtra("nut");
                    if (mNut != null && nutData != null) {
                        // Find phone only copies the findPhone field back, leaving the rest of
                        // mNut as it was.
                        mNut.findPhone = nutData.findPhone;
                        TextView tvFindPhoneStatus = findViewById(R.id.tv_setting_find_phone_open);
                        tvFindPhoneStatus.setText(mNut.isFindPhoneAlertOpen() ? getString(R.string.on) : getString(R.string.off));
                    }
                }
                break;
            }
            case REQUEST_CODE_SHARE_MANAGER: {
                if (data != null && !isFinishing()) {
                    Nut nutData = data.getParcelableExtra("nut");
                    if (mNut != null && nutData != null) {
                        // Share management only updates the shared user list; the label shows the
                        // count or stays empty when none remain.
                        mNut.updateSharedUsers(nutData.sharedUsers);
                        if (mNut.sharedUsers != null) {
                            TextView tvShareCount = findViewById(R.id.tv_setting_share_manage_text);
                            int shareUserCount = mNut.sharedUsers.size();
                            tvShareCount.setText(shareUserCount > 0 ? "" + shareUserCount : "");
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Compares the cached product firmware with the device's as integers. If the product's is
     * newer, for example "12" against "10", it shows the update tips when the file is already on
     * disk, or downloads it otherwise. If not newer, it asks the server. A non-numeric version is
     * only logged and the user sees nothing.
     */
    private void tryToDfu() {
        Product product = ProductDataHelper.getInstance().getProductById(mNut.productId);
        if (product != null && product.firmware != null) {
            try {
                if (Integer.parseInt(product.firmware.firmwareVersion) > Integer.parseInt(mNut.firmware)) {
                    if (!TextUtils.isEmpty(product.firmware.localPath)
                            && new File(product.firmware.localPath).exists()) {
                        DfuHelper.showDfuTipsDialog(this, product.firmware.description, this);
                    } else {
                        //下载固件
                        DfuHelper.downloadFirmware(this, product.productId, product.firmware, this);
                    }
                } else {
                    //服务器检测是否有新固件
                    executeCheckFirmware(String.valueOf(mNut.productId), mNut.firmware);
                }
            } catch (NumberFormatException format) {
                Timber.i(format, "format firmware version exception");
            }
        }
    }

    /**
     * Asks the server for the latest firmware of this product while a loading dialog blocks the
     * screen. A newer version is stored on the product and downloaded; anything else, including an
     * unparsable version, ends in the "firmware is up to date" toast.
     */
    private void executeCheckFirmware(final String productId, final String pVersion) {
        LoadingDialogFragment.show(this);
        AppRetrofit.getNutApi().checkFirmwareVersion(
                new CheckFirmwareVersionRequestBody(productId, pVersion)).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (isFinishing()) return;

                LoadingDialogFragment.hide(NutSettingActivity.this);
                JSONObject result = AppRetrofit.parseResponseToJson(response);
                // When the response cannot be parsed into JSON, the loading dialog is hidden and
                // no message is shown.
                if (result != null) {
                    String firmwareStr = result.optString("firmware");
                    if (!TextUtils.isEmpty(firmwareStr)) {
                        Firmware newFw = GsonHelper.getClassFromJsonString(firmwareStr, Firmware.class);
                        try {
                            if (newFw != null && (Integer.parseInt(newFw.firmwareVersion) > Integer.parseInt(mNut.firmware))) {
                                ProductDataHelper.getInstance().updateFirmwareOfProduct(mNut.productId, newFw);
                                DfuHelper.downloadFirmware(NutSettingActivity.this, mNut.productId, newFw, NutSettingActivity.this);
                            } else {
                                ToastUtils.show(NutSettingActivity.this, R.string.settings_firmware_is_new);
                            }
                        } catch (NumberFormatException exception) {
                            exception.printStackTrace();
                            ToastUtils.show(NutSettingActivity.this, R.string.settings_firmware_is_new);
                        }
                    } else {
                        ToastUtils.show(NutSettingActivity.this, R.string.settings_firmware_is_new);
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                // Late callbacks after the activity closes leave the loading dialog untouched and
                // show nothing.
                if (isFinishing()) return;

                LoadingDialogFragment.hide(NutSettingActivity.this);
                HandleErrorHelper.showApiErrorMsg(NutSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    /**
     * Confirmation for declaring the device lost; the positive button comes back through
     * onClick(DialogFragment, int) under DIALOG_TAG_DECLARE.
     */
    private void showDeclareLostDialog() {
        String message = getString(R.string.dmsg_declare_lost);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment.newInstance(mNut, message, builder)
                .show(this, DIALOG_TAG_DECLARE);
    }

    /**
     * Confirmation for cancelling a loss declaration, routed back under DIALOG_TAG_REVOKE.
     */
    private void showDeclareRevokeDialog() {
        String message = getString(R.string.dmsg_cancel_declare_lost);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment.newInstance(mNut, message, builder)
                .show(this, DIALOG_TAG_REVOKE);
    }

    /**
     * Positive-button handler for every tagged dialog this activity listens to; the tag alone
     * decides the action.
     */
    @Override
    public void onClick(DialogFragment dialog, int which) {
        String dialogTag = dialog.getTag();
        switch (dialogTag) {
            case DIALOG_TAG_DECLARE: {
                executeDeclareLosing(mNut);
                break;
            }
            case DIALOG_TAG_REVOKE: {
                if (mNut != null) {
                    // The status is set to disconnected before the request, so the update body
                    // built from the Nut already carries the non-losing status.
                    mNut.nutStatus = Nut.STATUS_DISCONNECT;
                    executeCancelDeclare(mNut);
                }
                break;
            }
            case DIALOG_TAG_SUB_DELETE_SHARED: {
                //删除数据库记录，发送蓝牙指令
                executeDelShareUser(mNut);
                break;
            }
            // Besides the three declared tags, "dfu" opens the update screen and "download_failed"
            // restarts the download of the product's cached firmware.
            case "dfu": {
                requestDfuActivity();
                break;
            }
            case "download_failed": {
                //直接下载固件
                Product product = ProductDataHelper.getInstance().getProductById(mNut.productId);
                if (product != null && product.firmware != null) {
                    DfuHelper.downloadFirmware(this, product.productId, product.firmware, this);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Declares the device lost on the server with the "create" action and its tag id. On success
     * the Nut is marked losing and saved, so the live data observer redraws the header, and a
     * statistic is logged.
     */
    private void executeDeclareLosing(final Nut data) {
        if (data == null) return;

        LoadingDialogFragment.show(this);
        AppRetrofit.getNutApi().declareLosing("create",
                new DeclareLosingRequestBody(data.tagId, null)).enqueue(new ResultCallback() {
            @Override
            public void onResult(String result) {
                LoadingDialogFragment.hide(NutSettingActivity.this);
                ToastUtils.show(NutSettingActivity.this, R.string.settings_declare_lost_success);
                data.nutStatus = Nut.STATUS_LOSING;
                //更新声明丢失状态到数据库
                updateNutToDB(data);
                //发送声明丢失统计
                statsDeviceEvent("event_device_declare_lost", data);
            }

            @Override
            public void onError(ApiError error) {
                LoadingDialogFragment.hide(NutSettingActivity.this);
                // An expired token logs the user out, and an already-lost device gets its own
                // message; any other error shows the generic failure toast.
                if (error.errorCode == HandleErrorHelper.TOKEN_EXPIRED) {
                    gotoMainActivityAfterLogout();
                } else if (error.errorCode == HandleErrorHelper.NUT_IS_LOSING) {
                    ToastUtils.show(NutSettingActivity.this, R.string.error_device_is_losing);
                } else {
                    ToastUtils.show(NutSettingActivity.this, R.string.settings_declare_lost_failure);
                }
            }
        });
    }

    /**
     * Cancels the loss by sending the whole Nut as an update, with the request on the io scheduler
     * and the callbacks on the main thread. On success the status is saved as disconnected and a
     * statistic is logged.
     */
    private void executeCancelDeclare(final Nut data) {
        if (data == null) return;

        LoadingDialogFragment.show(NutSettingActivity.this);
        AppRetrofit.getNutApi().bindNut("v3", "update", new UpdateNutRequestBody(data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String result) {
                        LoadingDialogFragment.hide(NutSettingActivity.this);
                        data.nutStatus = Nut.STATUS_DISCONNECT;
                        updateNutToDB(data);
                        //发送取消丢失统计
                        statsDeviceEvent("event_device_declare_cancel", data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialogFragment.hide(NutSettingActivity.this);
                        ToastUtils.show(NutSettingActivity.this, R.string.settings_cancel_declare_failure);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Removes a device shared with this user. On success the local record is deleted, the service
     * is told to drop the device, and the screen closes.
     */
    private void executeDelShareUser(final Nut data) {
        if (data == null) return;

        LoadingDialogFragment.show(NutSettingActivity.this);
        AppRetrofit.getAccountApi().deleteShared(
                new DeleteSharedRequestBody(data.uuid, "")).enqueue(new ResultCallback() {
            @Override
            public void onResult(String result) {
                LoadingDialogFragment.hide(NutSettingActivity.this);
                // 完全删除设备
                deleteNutFromDB(data);
                sendDeviceCmdMsgToService(DeviceCmdFactory.createDeleteCmd(data.bleDeviceId, false));
                onBackPressed();
            }

            @Override
            public void onError(ApiError error) {
                LoadingDialogFragment.hide(NutSettingActivity.this);
                // When the server says the share record or article no longer exists, the device is
                // treated as already removed: it is deleted locally and the screen closes.
                if ((error.errorCode == HandleErrorHelper.NUT_SHARE_ARTICLE_NOT_EXIST
                        || error.errorCode == HandleErrorHelper.NUT_SHARE_RECORD_NOT_EXIST)) {
                    deleteNutFromDB(mNut);
                    onBackPressed();
                } else {
                    HandleErrorHelper.showApiErrorMsg(NutSettingActivity.this, error.errorCode, error.errorMsg);
                }
            }
        });
    }

    /**
     * Logs a device event with product id, category and current hour; missing values are sent as
     * "Null" so every key is always present.
     */
    private void statsDeviceEvent(String eventId, Nut data) {
        Map<String, String> params = new HashMap<>();
        params.put("key_device_id", "" + (data != null ? data.productId : "Null"));
        params.put("key_device_type", (data != null && data.category != null ? data.category : "Null"));
        params.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi()
                .getCurrentHour());
        NutTrackerApplication.getInstance().getStatsApi().logEvent(
                eventId, params);
    }

    /**
     * Logs the delete event with the given status, using the same "Null" fallbacks as
     * statsDeviceEvent.
     */
    private void statsDeviceDeleteEvent(Nut data, String status) {
        Map<String, String> params = new HashMap<>();
        params.put("key_device_id", "" + (data != null ? data.productId : "Null"));
        params.put("key_device_type", (data != null && data.category != null ? data.category : "Null"));
        params.put("key_device_status", status);
        NutTrackerApplication.getInstance().getStatsApi().logEvent(
                "event_device_delete", params);
    }


    /**
     * NestedScrollView可分别支持正向和反向滚动
     */
    public class NestedScrollableViewHelper extends ScrollableViewHelper {

        @Override
        public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
            if (mScrollableView instanceof NestedScrollView) {
                if (isSlidingUp) {
                    return mScrollableView.getScrollY();
                } else {
                    NestedScrollView nestedScrollView = mScrollableView;
                    View child = nestedScrollView.getChildAt(0);
                    return (child.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
                }
            } else {
                return 0;
            }
        }
    }
}
