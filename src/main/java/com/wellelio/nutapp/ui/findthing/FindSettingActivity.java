/*
 * Shows settings for one tracker device passed in the intent under "nut", combining live Bluetooth
 * signal data with the stored record. A runnable that posts itself again asks the bound service
 * for RSSI every 3.5 seconds while the screen is resumed, and handleMessage sends the service
 * replies into the status header and the debug text. A view model observer replaces mNut whenever
 * the stored device changes, then rebuilds the four-item grid and the status header. Clicks on the
 * grid, avatar and action button open other screens or confirmation dialogs. A dialog's positive
 * button returns to onClick(DialogFragment, int), which starts a network request that updates or
 * deletes the stored device.
 */
package com.wellelio.nutapp.ui.findthing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.dfu.DfuActivity;
import com.wellelio.nutapp.dfu.DfuHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.PrefAddressUtils;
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
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.TrickCircleImageView;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.device.FindPhoneActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.device.ShareManageActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.DeleteNutDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.settings.RepairActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.SnackUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.NutViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Serves as click listener for the avatar and action button and as positive-button listener for
 * the confirmation dialogs it opens, so the two onClick overloads dispatch on view id and on
 * dialog tag respectively.
 */
public class FindSettingActivity extends BaseActivity implements View.OnClickListener, BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {
    /**
     * Dialog tags double as dispatch keys in onClick(DialogFragment, int); each show call must use
     * the same constant that the switch tests, or the confirmation is silently ignored.
     */
    private static final String DIALOG_TAG_DECLARE = "declare_lost";
    private static final String DIALOG_TAG_REVOKE = "declare_revoke";
    private static final String DIALOG_TAG_SUB_DELETE_SHARED = "sub_delete_shared";

    /**
     * Request codes passed to showActivityForResult and matched in onActivityResult; only results
     * returned with RESULT_OK are read.
     */
    private static final int REQUEST_CODE_FIND_PHONE = 10;
    private static final int REQUEST_CODE_SHARE_MANAGER = 11;

    private TrickCircleImageView mAvatar;

    /**
     * Device shown by the screen: set from the intent, then replaced by each non-null value from
     * the view model, and also changed in place by message handlers and dialog actions.
     */
    public Nut mNut;

    private TextView mTvDebugInfo;
    /**
     * Cached debug header built by appendTestInfo for test users; null for other users, and the
     * RSSI handler rebuilds it only when it is empty.
     */
    private String mDebugInfo;

    private CommonAdapter<DeviceSettingItem> mAdapter;

    /**
     * Bound to the main looper, so the RSSI runnable and every repost of it run on the UI thread
     * alongside the view updates.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Backing list shared with mAdapter; initSettingItemData clears and refills it in place, so
     * the adapter must be notified after each rebuild.
     */
    private ArrayList<DeviceSettingItem> mDatas = new ArrayList<>();

    @Override
    protected int provideNavigationIcon() {
        return R.drawable.ic_actionbar_back_dark;
    }

    /**
     * setting item model, just used in this class
     */
    private class DeviceSettingItem {
        /**
         * A statusResId of 0 means the adapter sets no status image; only the about item assigns
         * one, the battery icon.
         */
        public int itemResId;
        public int statusResId;
        public String itemName;
        public String itemDesc;
    }

    /**
     * Sends one RSSI read and then posts itself again after 3500 ms, so polling continues until
     * stopReadRSSIHandler removes the pending post.
     */
    private Runnable mReadRSSIRunnable = new Runnable() {
        @Override
        public void run() {
            readNutRSSI();
            mHandler.postDelayed(mReadRSSIRunnable, 3500);
        }
    };

    /**
     * Posts the first run immediately; called from onResume and paired with stopReadRSSIHandler in
     * onPause.
     */
    private void startReadRSSIHandler() {
        try {
            mHandler.post(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both this call and the runnable run on the main thread, so removing the pending post ends
     * the polling loop.
     */
    private void stopReadRSSIHandler() {
        try {
            mHandler.removeCallbacks(mReadRSSIRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply comes back later as MSG_DEVICE_CONTROL_RESPONSE and is handled in
     * handleDeviceControlCallback.
     */
    private void readNutRSSI() {
        // send read RSSI cmd message
        if (mNut != null) {
            sendDeviceCmdMsgToService(DeviceCmdFactory.createReadRSSICmd(mNut.bleDeviceId));
        }
    }

    /**
     * True when no device is loaded or the message is for another device; a null deviceId also
     * gives true, because equals(null) is false.
     */
    private boolean isNeedDrop(String deviceId) {
        if (mNut == null || !mNut.bleDeviceId.equals(deviceId)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages arriving while the activity is finishing are discarded before any view lookup.
        if (isFinishing()) return;

        Bundle data = msg.getData();
        if (data == null) return;
        // A missing device id reads as null, which makes isNeedDrop discard the message.
        String deviceId = data.getString(MessageConst.KEY_DEVICE_ID, null);
        switch (msg.what) {
            case MessageConst.MSG_DEVICE_SCANNED:
            case MessageConst.MSG_DEVICE_CONNECTING:
                if (!isNeedDrop(deviceId)) {
                    // Scan and connecting messages carry the RSSI in KEY_EXTRA_VALUE; getInt
                    // yields 0 when the key is absent.
                    int rssi = data.getInt(MessageConst.KEY_EXTRA_VALUE);
                    updateNearbyStateText(rssi);
                }
                break;
            case MessageConst.MSG_DEVICE_CONNECTED:
                if (!isNeedDrop(deviceId)) {
                    // A connection shows the device is reachable, so a lost status switches to
                    // binding locally and the header and grid are redrawn; the stored record is
                    // not written here.
                    if (mNut.nutStatus == Nut.STATUS_LOSING) {
                        mNut.nutStatus = Nut.STATUS_BINDING;
                        setNutStatusDetail(mNut);
                        updateSettingItemData(mNut);
                    }
                    // The result flag marks a service error on connect; type 2 makes the snack
                    // action show the header tip instead of opening the repair screen.
                    boolean isServiceError = data.getBoolean(MessageConst.KEY_EXTRA_RESULT, false);
                    if (isServiceError) {
                        showRepairSnack(2);
                    }
                }
                break;
            case MessageConst.MSG_DEVICE_CONNECT_FAIL:
                if (!isNeedDrop(deviceId)) {
                    // Type 0 makes the snack action open RepairActivity.
                    showRepairSnack(0);
                }
                break;
            case MessageConst.MSG_DEVICE_CONTROL_RESPONSE:
                handleDeviceControlCallback(data);
                break;
        }
    }

    /**
     * Writes the RSSI into mNut first so getSignalDistance reflects it, then shows the gray icon
     * with the nearby text, a separator and the distance.
     */
    private void updateNearbyStateText(int rssi) {
        if (mNut != null) {
            mNut.rssi = rssi;
            ImageView imgView = findViewById(R.id.iv_status);
            imgView.setImageResource(R.drawable.shape_circle_gray);
            String near = getString(R.string.home_nut_status_nearby);
            String originDistance = getString(R.string.nut_detail_status_distance);
            String distance = mNut.getSignalDistance();
            ((TextView) findViewById(R.id.tv_status)).setText(near + "｜" + originDistance + " " + distance);
        }
    }

    /**
     * The snack text is the same for every type, and the type only picks the action: 2 shows a
     * header tip that its own button hides, 0 opens the repair screen, and any other value makes
     * the action do nothing.
     */
    private void showRepairSnack(final int type) {
        SnackUtils.showError(findViewById(R.id.rl_nut_setting_top), R.string.repair_connect_error_tips, R.string.repair_connect_error_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 2) {
                    View view = findViewById(R.id.fl_header_tips);
                    ((TextView) findViewById(R.id.tv_header_tips)).setText(R.string.repair_tips_adapter_error);
                    view.setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_header_tips).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.fl_header_tips).setVisibility(View.GONE);
                        }
                    });
                } else if (type == 0) {
                    Intent intent = new Intent(FindSettingActivity.this, RepairActivity.class);
                    pushActivity(intent);
                }
            }
        });
    }

    /**
     * Only RSSI read replies are acted on; any other command code for this device passes through
     * without effect.
     */
    private void handleDeviceControlCallback(Bundle data) {
        if (data == null) {
            Timber.e("device control callback fail, command is null.");
            return;
        }

        int cmdCode = DeviceCmdFactory.parseCmdCode(data);
        final String deviceId = DeviceCmdFactory.parseDeviceId(data);
        if (isNeedDrop(deviceId)) {
            return;
        }

        if (cmdCode == DeviceCmdFactory.DCMD_CALLBACK_RSSI) {
            // read RSSI result, update connected status detail
            int rssi = DeviceCmdFactory.parseIntResult(data);
            // Changes the header only while the status is binding; see updateConnectStateText.
            updateConnectStateText(rssi);

            // prepare test info.
            if (MyUserManager.getInstance().isTestUser()) {
                // The debug header is built once and reused, so each reply replaces only the
                // trailing value; because the header ends with a line break, e.g. rssi:-60 appears
                // on its own last line.
                if (TextUtils.isEmpty(mDebugInfo)) {
                    mDebugInfo = appendTestInfo();
                }
                mTvDebugInfo.setText(mDebugInfo + "rssi:" + rssi);
            }
        }
    }

    /**
     * Stores the RSSI in every case but redraws the header only while binding, reading online, a
     * separator, near or far from isSignalStrong, then the distance in parentheses; for any other
     * status the header stays as setNutStatusDetail drew it.
     */
    private void updateConnectStateText(int rssi) {
        if (mNut != null) {
            mNut.rssi = rssi;
            if (mNut.nutStatus == Nut.STATUS_BINDING) {
                ImageView imgView = findViewById(R.id.iv_status);
                imgView.setImageResource(R.drawable.shape_circle_c8);
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.home_nut_status_online));
                sb.append("｜");
                sb.append(getString(mNut.isSignalStrong() ? R.string.home_nut_status_near : R.string.home_nut_status_far));
                sb.append(" (");
                sb.append(mNut.getSignalDistance());
                sb.append(")");
                ((TextView) findViewById(R.id.tv_status)).setText(sb.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMessenger();
        setContentView(R.layout.activity_find_setting);

        // The device arrives as a Parcelable under the key "nut", the same key under which this
        // class passes it to every screen it opens.
        mNut = checkNotNull(getIntent()).getParcelableExtra("nut");
        checkNotNull(mNut);

        setDefaultTitle(mNut != null ? mNut.name : "");
        setDefaultTitleColor(getResColor(R.color.c1));

        // init data
        initSettingItemData(mNut);
        // init view
        initView();

        // The view model is looked up by Bluetooth device id; its observer, set up in subscribeUi,
        // replaces mNut whenever the stored record changes.
        NutViewModel viewModel = getNutVM(mNut != null ? mNut.bleDeviceId : "");
        subscribeUi(viewModel);

        // mTvDebugInfo is assigned only in initView, so this block must stay after it; test users
        // get the device dump, and everyone else gets an empty debug line.
        if (MyUserManager.getInstance().isTestUser()) {
            mDebugInfo = appendTestInfo();
            mTvDebugInfo.setText(mDebugInfo);
        } else {
            mDebugInfo = null;
            mTvDebugInfo.setText("");
        }

    }

    /**
     * Observes the stored device for this activity's lifecycle; a null value means the record is
     * gone, so the screen closes instead of drawing it.
     */
    private void subscribeUi(NutViewModel viewModel) {
        if (viewModel != null) {
            viewModel.getObservableNut().observe(this, new Observer<Nut>() {
                @Override
                public void onChanged(Nut nut) {
                    if (nut != null) {
                        // copyRSSI receives the outgoing object before mNut is replaced; after the
                        // swap the old reference is no longer reachable from this class.
                        nut.copyRSSI(mNut);
                        mNut = nut;

                        setDefaultTitle(mNut.name);
                        setNutStatusDetail(mNut);
                        updateSettingItemData(mNut);
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop means service messages reach this screen only
        // while it is visible.
        bindBleService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only between onResume and onPause, a narrower window than the service
        // binding.
        startReadRSSIHandler();
    }

    @Override
    protected void onPause() {
        // Polling stops before super.onPause, so no further read is posted once the pause begins.
        stopReadRSSIHandler();
        super.onPause();
    }

    @Override
    protected void onStop() {
        unBindBleService();
        super.onStop();
    }

    @Override
    protected void serviceConnected() {
        // Runs once the service connection is made: the battery is read every time, and the
        // firmware version only while the record has none.
        if (mNut != null) {
            // read battery
            sendDeviceCmdMsgToService(DeviceCmdFactory.createReadBatteryCmd(mNut.bleDeviceId));
            if (TextUtils.isEmpty(mNut.firmware)) {
                sendDeviceCmdMsgToService(DeviceCmdFactory.createReadFirmwareCmd(mNut.bleDeviceId));
            }
        }
    }

    /**
     * Draws the status header from mNut and builds the grid; mDatas must already hold the items
     * from initSettingItemData, because the adapter takes the list as it stands.
     */
    private void initView() {
        // nut status detail
        setNutStatusDetail(mNut);

        mTvDebugInfo = findViewById(R.id.tv_debug_info);

        RecyclerView recyclerView = findViewById(R.id.rv_list);
        // Two columns, so the four items form a two-by-two grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        mAdapter = new CommonAdapter<DeviceSettingItem>(this, R.layout.item_list_find_setting, mDatas) {
            @Override
            protected void convert(ViewHolder holder, DeviceSettingItem deviceSettingItem, int position) {
                holder.setImageResource(R.id.iv_type, deviceSettingItem.itemResId);
                // Only the about item sets a non-zero status id, so this branch draws the battery
                // icon.
                if (deviceSettingItem.statusResId != 0) {
                    holder.setImageResource(R.id.iv_status, deviceSettingItem.statusResId);
                }
                holder.setText(R.id.tv_title, deviceSettingItem.itemName);
                holder.setText(R.id.tv_detail, deviceSettingItem.itemDesc);
            }
        };

        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Ignores positions outside the current list, since the list can be rebuilt at any
                // time by updateSettingItemData.
                if (mDatas == null || position < 0 || position >= mDatas.size()) {
                    return;
                }

                DeviceSettingItem itemData = mDatas.get(position);
                // Items are identified by comparing the display name with the same localized
                // strings initSettingItemData uses, not by position, so both places must keep
                // using identical string resources.
                if (itemData.itemName != null) {
                    if (itemData.itemName.equals(getString(R.string.title_location_record))) {
                        requestMapLocation();
                    } else if (itemData.itemName.equals(getString(R.string.settings_share_manage))) {
                        // Owners open share management, while a user the device was shared with is
                        // offered removal of the shared device through the delete dialog.
                        if (mNut != null) {
                            if (mNut.isMine) {
                                requestShareManageActivity();
                            } else {
                                showSubDeleteSharedNut();
                            }
                        }
                    } else if (itemData.itemName.equals(getString(R.string.settings_device_firmware_update))) {
                        // A firmware update needs Bluetooth on, an owned device with updates
                        // enabled, newer firmware known locally, and a status of binding or
                        // disconnected; a lost device gets the failure toast, and failing
                        // ownership or version checks gets the up-to-date toast.
                        if (!GeneralUtil.isBluetoothEnabled(FindSettingActivity.this)) {
                            ToastUtils.show(FindSettingActivity.this, R.string.dmsg_dfu_bluetooth_off);
                            return;
                        }

                        if (mNut != null) {
                            if (mNut.isMine && mNut.isDfuEnabled() && mNut.hasNewFirmwareLocally()) {

                                if (mNut.nutStatus == Nut.STATUS_BINDING || mNut.nutStatus == Nut.STATUS_DISCONNECT) {
                                    tryToDfu();
                                } else {
                                    ToastUtils.show(FindSettingActivity.this, R.string.toast_fail);
                                }
                            } else {
                                ToastUtils.show(FindSettingActivity.this, R.string.settings_firmware_is_new);
                            }
                        }
                    } else if (itemData.itemName.equals(getString(R.string.title_about_nut))) {
                        requestAboutNutActivity();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // do nothing
                return false;
            }
        });

        recyclerView.setAdapter(mAdapter);

    }


    @Override
    public void onClick(View view) {

        // The action button's meaning is recovered from its label, which setNutStatusDetail sets;
        // when lost-and-found is disabled the label is the offline string, which matches none of
        // these branches unless it equals one of their strings, so the click does nothing.
        switch (view.getId()) {
            case R.id.civ_avatar:
                requestAboutNutActivity();
                break;
            case R.id.bt_action:
                Button button = findViewById(R.id.bt_action);
                String status = button.getText().toString();
                if (status.equals(getString(R.string.home_btn_call_device))) {
                    requestFindDevice();
                } else if (status.equals(getString(R.string.settings_declare_lost))) {
                    showDeclareLostDialog();
                } else if (status.equals(getString(R.string.settings_cancel_declare_lost))) {
                    showDeclareRevokeDialog();
                }
                break;
        }
    }

    /**
     * Builds a multi-line dump separated by CRLF; the battery line appears only for a level above
     * 0, and the trailing line break lets the RSSI handler append its value on a new line.
     */
    private String appendTestInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Mac Address:");
        sb.append(mNut.getMacAddress());
        sb.append("\r\nDeviceId:");
        sb.append(mNut.bleDeviceId);
        sb.append("\r\nDevice Info:");
        sb.append(mNut.hardware);
        sb.append("-");
        sb.append(mNut.firmware);
        sb.append("-");
        sb.append(mNut.manufactureName);
        sb.append("\r\nProductId:");
        sb.append(mNut.productId);
        sb.append("\r\n");
        if (mNut.batteryLevel > 0) {
            sb.append("battery:");
            sb.append(mNut.batteryLevel);
            sb.append("\r\n");
        }
        sb.append("AD:9\r\n");
        sb.append("RF:");
        sb.append(mNut.rfConfigs);
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Returns the localized distance label and the device's location distance joined by one space,
     * or an empty string for a null device or an empty distance.
     */
    private String suffixDistance(Nut nut) {
        if (nut != null) {
            String distance = nut.getLocationDistance(this);
            if (!TextUtils.isEmpty(distance)) {
                String prefix = getString(R.string.nut_detail_status_distance);
                return String.format(Locale.ENGLISH, "%s %s", prefix, distance);
            }
        }
        return "";
    }

    /**
     * Redraws the avatar, status line and action button; the status picks the icon, text, button
     * label and colours, and a connected device gets its signal distance appended in parentheses.
     */
    private void setNutStatusDetail(Nut nut) {
        if (nut == null) return;

        // The avatar view is looked up and its listener set on each call, and the image is loaded
        // from mNut rather than from the argument.
        mAvatar = findViewById(R.id.civ_avatar);
        mAvatar.setOnClickListener(this);
        MyImageLoader.loadNutAvatar(mAvatar, mNut);

        int iconId = R.drawable.shape_circle_gray;
        int backgroundId, textColorId;
        boolean isShowBtn;
        String status, detail, custom;
        switch (nut.nutStatus) {
            case Nut.STATUS_BINDING:
                status = getString(R.string.home_nut_status_online);
                detail = getString(nut.isSignalStrong() ? R.string.home_nut_status_near : R.string.home_nut_status_far);
                custom = getString(R.string.home_btn_call_device);
                iconId = R.drawable.shape_circle_c8;
                isShowBtn = true;
                backgroundId = R.drawable.bg_btn_green_selector;
                textColorId = R.color.btn_text_white_selector;
                break;

            case Nut.STATUS_LOSING: // device is declared lost
                // For a lost device, found is shown only when a sighting is newer than the stored
                // position: e.g. positionTime 1000 and foundTime 2000 gives found with no detail,
                // while a zero on either side, or foundTime 1000 against 2000, falls back to
                // offline with the distance.
                long positionTime = (nut.positionRecord != null) ? nut.positionRecord.createTime : 0;
                long foundTime = PrefUtils.getDeviceLatestFoundTime(this, nut.bleDeviceId);
                if (positionTime > 0 && foundTime > 0 && foundTime > positionTime) {
                    status = getString(R.string.nut_state_found_title);
                    detail = "";
                    iconId = R.drawable.shape_circle_c11;
                } else {
                    status = getString(R.string.home_nut_status_offline);
                    detail = suffixDistance(nut);
                }

                custom = getString(R.string.settings_cancel_declare_lost);
                // Only the owner sees the cancel-declaration button.
                isShowBtn = mNut.isMine;
                backgroundId = R.drawable.bg_btn_orange_selector;
                textColorId = R.color.btn_text_white_selector;
                break;
            default:
                status = getString(R.string.home_nut_status_offline);
                detail = suffixDistance(nut);
                // With lost-and-found disabled, the button shows the offline text instead of the
                // declare-lost action.
                custom = TargetUtils.isDisableLostAndFoundFeature() ? getString(R.string.home_nut_status_offline) : getString(R.string.settings_declare_lost);

                // set button background
                isShowBtn = mNut.isMine;
                backgroundId = R.drawable.bg_btn_green_border_line_selector;
                textColorId = R.color.btn_text_green_selector;
                break;
        }

        ImageView imgView = findViewById(R.id.iv_status);
        if (iconId > 0) {
            imgView.setImageResource(iconId);
        }
        TextView txtView = findViewById(R.id.tv_status);
        StringBuilder sb = new StringBuilder();
        sb.append(status);
        if (!TextUtils.isEmpty(detail)) {
            sb.append("｜");
            sb.append(detail);
        }

        // E.g. a connected device reads status｜detail (distance), and a disconnected one reads
        // only status｜detail.
        if (nut.isConnectedStatus()) {
            sb.append(" (");
            sb.append(nut.getSignalDistance());
            sb.append(")");
        }

        txtView.setText(sb.toString());

        // call action button
        Button call_action = findViewById(R.id.bt_action);
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
        // between states.
        call_action.setVisibility(isShowBtn ? View.VISIBLE : View.INVISIBLE);
        call_action.setText(custom);
        call_action.setTextColor(getResColor(textColorId));
        call_action.setBackgroundResource(backgroundId);
        call_action.setOnClickListener(this);

        // ring drawable only while connected
        UIUtils.setCompoundDrawable(call_action, nut.isConnectedStatus() ? R.drawable.btn_call_ring_white : 0, true);
    }

    /**
     * Sends a call command with the start or stop flag for the current device; nothing is sent
     * when no device is loaded.
     */
    private void sendCallDeviceMessage(boolean isCalling) {
        // send Calling or Stop Calling cmd message
        if (mNut != null) {
            sendDeviceCmdMsgToService(DeviceCmdFactory.createCallCmd(mNut.bleDeviceId, isCalling));
        }
    }

    /**
     * Rebuilds the four grid items in a fixed order (location record, share management, firmware
     * update, about); the click handler finds them by name, not by position.
     */
    private void initSettingItemData(Nut nut) {
        if (nut == null) {
            return;
        }
        mDatas.clear();

        // location data
        DeviceSettingItem dsi = new DeviceSettingItem();
        dsi.itemResId = R.drawable.ic_list_location;
        dsi.itemName = getString(R.string.title_location_record);
        dsi.itemDesc = "";
        // Location text is nearby while binding and new find when lost with a new location;
        // otherwise it is the cached address only if it belongs to the latest position record
        // (same createTime), else a prompt to view the map.
        if (nut.nutStatus == Nut.STATUS_BINDING) {
            dsi.itemDesc = getString(R.string.home_nut_status_nearby);
        } else if (nut.nutStatus == Nut.STATUS_LOSING && nut.isNewFoundLocation) {
            dsi.itemDesc = getString(R.string.home_new_find);
        } else {
            MixAddress address = PrefAddressUtils.getAddress(this, nut.bleDeviceId);
            if (address != null && nut.positionRecord != null && address.createTime == nut.positionRecord.createTime) {
                dsi.itemDesc = address.getSimpleFormatAddress();
            } else {
                dsi.itemDesc = getString(R.string.location_record_view_on_map);
            }
        }
        mDatas.add(dsi);

        // share manager data
        dsi = new DeviceSettingItem();
        dsi.itemResId = R.drawable.ic_list_share;
        dsi.itemName = getString(R.string.settings_share_manage);
        dsi.itemDesc = "";
        // Owners see the share label followed by each user's name, e.g. the label plus " A B" for
        // two users, or a hint when the list is empty; non-owners see the first entry's name, or
        // an empty text.
        if (mNut.isMine) {
            if (mNut.sharedUsers != null && mNut.sharedUsers.size() > 0) {
                StringBuilder sb = new StringBuilder(getString(R.string.nut_detail_status_share));
                for (ShareUserInfo user : mNut.sharedUsers) {
                    sb.append(" ").append(user.name);
                }
                dsi.itemDesc = sb.toString();
            } else {
                dsi.itemDesc = getString(R.string.share_manage_hint1);
            }
        } else {
            if (mNut.sharedUsers != null && mNut.sharedUsers.size() > 0) {
                dsi.itemDesc = mNut.sharedUsers.get(0).name;
            }
        }
        mDatas.add(dsi);

        // firmware update
        dsi = new DeviceSettingItem();
        dsi.itemResId = R.drawable.ic_list_up;
        dsi.itemName = getString(R.string.settings_device_firmware_update);
        // A pending update is advertised only while connected; otherwise the current version is
        // shown, and with no known version itemDesc stays null.
        if (nut.isConnectedStatus() && nut.isDfuEnabled() && nut.hasNewFirmwareLocally()) {
            dsi.itemDesc = getString(R.string.home_new_find);
        } else {
            if (!TextUtils.isEmpty(mNut.firmware)) {
                dsi.itemDesc = new StringBuilder(getString(R.string.about_device_firmware_version)).append(" ").append(mNut.firmware).toString();
            }
        }
        mDatas.add(dsi);

        dsi = new DeviceSettingItem();
        dsi.itemResId = R.drawable.ic_list_about;
        dsi.itemName = getString(R.string.title_about_nut);

        // The battery icon needs a connected device with a valid power reading; checks run from
        // critically low upward, so the first matching level wins and full is the fallback.
        if (nut.isConnectedStatus() && nut.isValidPower()) {
            if (nut.isCriticallyLowPower()) {
                dsi.statusResId = R.drawable.ic_list_battery_critically_low;
            } else if (nut.isLowPower()) {
                dsi.statusResId = R.drawable.ic_list_battery_low;
            } else if (nut.isHalfPower()) {
                dsi.statusResId = R.drawable.ic_list_battery_half;
            } else if (nut.isUnderFullPower()) {
                dsi.statusResId = R.drawable.ic_list_battery_under_full;
            } else {
                dsi.statusResId = R.drawable.ic_list_battery_full;
            }
        } else {
            dsi.statusResId = R.drawable.ic_list_battery_null;
        }

        mDatas.add(dsi);
    }

    /**
     * Can be called before initView, because a null adapter only skips the notify; the whole list
     * is rebuilt and redrawn, not single items.
     */
    private void updateSettingItemData(Nut nut) {
        if (nut != null) {
            initSettingItemData(nut);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * FindDeviceActivity receives the current device under the same "nut" key.
     */
    public void requestFindDevice() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("nut", mNut);
        showActivity(intent);
    }

    /**
     * Clears the new-location flag and stores it before opening the map, so the location item
     * stops showing new find on its next rebuild.
     */
    public void requestMapLocation() {
        if (mNut != null && mNut.isNewFoundLocation) {
            mNut.isNewFoundLocation = false;
            updateNutToDB(mNut);
        }

        Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", mNut);
        pushActivity(intent);
    }

    /**
     * The result returns to onActivityResult under REQUEST_CODE_FIND_PHONE.
     */
    public void requestFindPhoneActivity() {
        Intent intent = new Intent(this, FindPhoneActivity.class);
        intent.putExtra("nut", mNut);
        showActivityForResult(intent, REQUEST_CODE_FIND_PHONE);
    }

    /**
     * Reached only by owners from the grid; the returned shared users are merged in
     * onActivityResult.
     */
    public void requestShareManageActivity() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", mNut);
        showActivityForResult(intent, REQUEST_CODE_SHARE_MANAGER);
    }

    /**
     * Reuses the delete dialog with the shared-device message; confirming goes to
     * executeDelShareUser through the dialog tag. The delete stats event is logged when the dialog
     * opens, before any confirmation.
     */
    private void showSubDeleteSharedNut() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);

        DeleteNutDialogFragment deleteNutDialog = DeleteNutDialogFragment.newInstance(mNut, getString(R.string.dmsg_delete_shared_nut), builder);
        deleteNutDialog.show(this, DIALOG_TAG_SUB_DELETE_SHARED);

        statsDeviceDeleteEvent(mNut, "value_shared");
    }

    /**
     * Opened from onClick when a dialog tagged dfu is confirmed.
     */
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results leave the device unchanged, whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_FIND_PHONE:
                if (data == null || isFinishing()) return;

                Nut updateNut = data.getParcelableExtra("nut");
                if (mNut != null && updateNut != null) {
                    // Only the findPhone field is taken from the returned device; the rest of mNut
                    // is kept.
                    mNut.findPhone = updateNut.findPhone;
                    updateSettingItemData(mNut);
                }
                break;
            case REQUEST_CODE_SHARE_MANAGER:
                if (data == null || isFinishing()) return;

                Nut nut = data.getParcelableExtra("nut");
                if (mNut != null && nut != null) {
                    // Shared users are merged from the returned device, and the grid is redrawn
                    // only when the merged list is non-null.
                    mNut.updateSharedUsers(nut.sharedUsers);
                    if (mNut.sharedUsers != null) {
                        updateSettingItemData(mNut);
                    }
                }
                break;
        }
    }

    /**
     * Compares versions as integers: e.g. product firmware "12" against device "10" proceeds,
     * using the local file if it exists or downloading it; if the product version is not higher,
     * the server is asked. A null or non-numeric version throws NumberFormatException, which is
     * only logged, and a product without firmware data does nothing.
     */
    private void tryToDfu() {
        // local check firmware
        Product product = ProductDataHelper.getInstance().getProductById(mNut.productId);

        if (product != null && product.firmware != null) {
            try {
                if (Integer.parseInt(product.firmware.firmwareVersion) > Integer.parseInt(mNut.firmware)) {
                    // try load local firmware, else download firmware and load it.
                    // check local file exist or not.
                    if (!TextUtils.isEmpty(product.firmware.localPath) && new File(product.firmware.localPath).exists()) {
                        // The activity is passed as dialog listener here and below, and onClick
                        // handles the dfu and download_failed tags.
                        DfuHelper.showDfuTipsDialog(this, product.firmware.description, FindSettingActivity.this);
                    } else {
                        // try start download
                        DfuHelper.downloadFirmware(this, product.productId, product.firmware, FindSettingActivity.this);
                    }
                } else {
                    executeCheckFirmware(String.valueOf(mNut.productId), mNut.firmware);
                }
            } catch (NumberFormatException e) {
                Timber.i(e, "format firmware version exception");
            }
        }
    }

    /**
     * Asks the server, behind a loading dialog, whether firmware newer than this product and
     * version exists; a newer version in the "firmware" JSON field is stored on the product and
     * downloaded, and other parsed outcomes show the up-to-date toast.
     */
    private void executeCheckFirmware(String productId, String firmwareVersion) {
        LoadingDialogFragment.show(this);
        AppRetrofit.getNutApi().checkFirmwareVersion(new CheckFirmwareVersionRequestBody(productId, firmwareVersion))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // When the activity is finishing, the response is ignored without hiding
                        // the loading dialog.
                        if (isFinishing()) return;
                        LoadingDialogFragment.hide(FindSettingActivity.this);

                        JSONObject object = AppRetrofit.parseResponseToJson(result);
                        // An unparsable response hides the loading dialog but shows no message.
                        if (object != null) {
                            String firmwareStr = object.optString("firmware");
                            // 用于升级的固件信息
                            if (!TextUtils.isEmpty(firmwareStr)) {
                                Firmware firmware = GsonHelper.getClassFromJsonString(firmwareStr, Firmware.class);
                                try {
                                    if (firmware != null && Integer.parseInt(firmware.firmwareVersion) > Integer.parseInt(mNut.firmware)) {

                                        // Stored before the download so the download_failed retry
                                        // in onClick, which reads the product's firmware, finds
                                        // this same version.
                                        ProductDataHelper.getInstance().updateFirmwareOfProduct(mNut.productId, firmware);

                                        DfuHelper.downloadFirmware(FindSettingActivity.this, mNut.productId, firmware, FindSettingActivity.this);
                                    } else {
                                        ToastUtils.show(FindSettingActivity.this, R.string.settings_firmware_is_new);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    ToastUtils.show(FindSettingActivity.this, R.string.settings_firmware_is_new);
                                }
                            } else {
                                ToastUtils.show(FindSettingActivity.this, R.string.settings_firmware_is_new);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (isFinishing()) return;
                        LoadingDialogFragment.hide(FindSettingActivity.this);
                        // Server and network errors are shown through HandleErrorHelper using the
                        // error's code and message.
                        HandleErrorHelper.showApiErrorMsg(FindSettingActivity.this, error.errorCode, error.errorMsg);
                    }

                    @Override
                    public boolean handleTokenExpired() {
                        // Returning false declines custom handling of an expired token.
                        return false;
                    }
                });
    }

    /**
     * Reuses the delete dialog with the declare-lost message; confirmation reaches onClick under
     * DIALOG_TAG_DECLARE, and cancel has no listener.
     */
    private void showDeclareLostDialog() {
        String title = getString(R.string.dmsg_declare_lost);

        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);

        DeleteNutDialogFragment deleteNutDialog = DeleteNutDialogFragment.newInstance(mNut, title, builder);
        deleteNutDialog.show(this, DIALOG_TAG_DECLARE);
    }

    /**
     * Same dialog with the cancel-declaration message; confirmation reaches onClick under
     * DIALOG_TAG_REVOKE.
     */
    private void showDeclareRevokeDialog() {
        String title = getString(R.string.dmsg_cancel_declare_lost);

        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setNegativeButton(R.string.dbtn_cancel, null)
                .setPositiveButton(R.string.dbtn_confirm, this);

        DeleteNutDialogFragment deleteNutDialog = DeleteNutDialogFragment.newInstance(mNut, title, builder);
        deleteNutDialog.show(this, DIALOG_TAG_REVOKE);
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        // Dispatches confirmations by dialog tag; which is not read, so any button that names this
        // listener acts as confirm.
        String tag = dialog.getTag();
        switch (tag) {
            case DIALOG_TAG_DECLARE:
                executeDeclareLosing(mNut);
                break;
            case DIALOG_TAG_REVOKE:
                if (mNut != null) {
                    // The status is set to disconnected before the request so UpdateNutRequestBody
                    // carries it; on failure executeCancelDeclare sets it back to losing.
                    mNut.nutStatus = Nut.STATUS_DISCONNECT;
                    executeCancelDeclare(mNut);
                }
                break;
            case "dfu":
                requestDfuActivity();
                break;
            case DIALOG_TAG_SUB_DELETE_SHARED:
                executeDelShareUser(mNut);
                break;
            case "download_failed":
                // Retries the download with the firmware stored on the product, which
                // executeCheckFirmware may have replaced.
                Product product = ProductDataHelper.getInstance().getProductById(mNut.productId);
                if (product != null && product.firmware != null) {
                    DfuHelper.downloadFirmware(this, product.productId, product.firmware, FindSettingActivity.this);
                }
                break;
        }
    }

    /**
     * Sends a create action with the device's tagId; on success the lost status is set and stored,
     * and an error saying the device is already lost gets its own toast instead of the generic
     * failure.
     */
    private void executeDeclareLosing(final Nut nut) {
        if (nut == null) return;
        LoadingDialogFragment.show(this);
        AppRetrofit.getNutApi().declareLosing("create", new DeclareLosingRequestBody(nut.tagId, null))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        LoadingDialogFragment.hide(FindSettingActivity.this);
                        ToastUtils.show(FindSettingActivity.this, R.string.settings_declare_lost_success);
                        nut.nutStatus = Nut.STATUS_LOSING;
                        updateNutToDB(nut);
                        statsDeviceEvent("event_device_declare_lost", nut);
                    }

                    @Override
                    public void onError(ApiError error) {
                        LoadingDialogFragment.hide(FindSettingActivity.this);
                        if (error.errorCode == HandleErrorHelper.NUT_IS_LOSING) {
                            ToastUtils.show(FindSettingActivity.this, R.string.error_device_is_losing);
                        } else {
                            ToastUtils.show(FindSettingActivity.this, R.string.settings_declare_lost_failure);
                        }
                    }
                });
    }

    /**
     * Posts the whole device with its status already set to disconnected; the request runs on the
     * io scheduler and its callbacks return on the main thread, so they can touch views.
     */
    private void executeCancelDeclare(final Nut nut) {
        if (nut == null) return;
        LoadingDialogFragment.show(this);
        AppRetrofit.getNutApi().bindNut("v3", "update", new UpdateNutRequestBody(nut))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String response) {
                        LoadingDialogFragment.hide(FindSettingActivity.this);
                        // The disconnected status is stored only after the server accepts the
                        // update.
                        nut.nutStatus = Nut.STATUS_DISCONNECT;
                        updateNutToDB(nut);
                        statsDeviceEvent("event_device_declare_cancel", nut);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialogFragment.hide(FindSettingActivity.this);
                        // The nut is still declared lost on the server, so the lost status returns.
                        nut.nutStatus = Nut.STATUS_LOSING;
                        ToastUtils.show(FindSettingActivity.this, R.string.settings_cancel_declare_failure);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Removes this shared device from the user's account by uuid; on success it deletes the local
     * record, tells the service to drop the device and closes the screen. Errors saying the share
     * or record no longer exists delete the local record and close the screen too, but send no
     * service command.
     */
    private void executeDelShareUser(final Nut nut) {
        if (nut == null) return;
        LoadingDialogFragment.show(this);
        AppRetrofit.getAccountApi().deleteShared(
                new DeleteSharedRequestBody(nut.uuid, ""))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        LoadingDialogFragment.hide(FindSettingActivity.this);
                        deleteNutFromDB(nut);
                        sendDeviceCmdMsgToService(DeviceCmdFactory.createDeleteCmd(nut.bleDeviceId, false));
                        finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        LoadingDialogFragment.hide(FindSettingActivity.this);
                        if (error.errorCode == HandleErrorHelper.NUT_SHARE_ARTICLE_NOT_EXIST ||
                                error.errorCode == HandleErrorHelper.NUT_SHARE_RECORD_NOT_EXIST) {
                            deleteNutFromDB(mNut);
                            finish();
                        } else {
                            HandleErrorHelper.showApiErrorMsg(FindSettingActivity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    /**
     * Logs an event with the product id, category and current hour; "Null" is written when the
     * device or its category is missing.
     */
    private void statsDeviceEvent(String eventName, Nut nut) {
        // stats event
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        NutTrackerApplication.getInstance().getStatsApi().logEvent(eventName, map);
    }

    /**
     * Logs the find event, then a duration event from beginTime to the current timestamp using the
     * same map.
     */
    private void statsDeviceFindEvent(Nut nut, long beginTime) {
        // stats event
        long timestamp = CalendarUtils.getTimestampInMillis();
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_phone_find_device", map);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_phone_find_device_duration", map, beginTime, timestamp);
    }

    /**
     * Same device fields as statsDeviceEvent, but the hour is replaced by delByType, e.g.
     * value_shared from showSubDeleteSharedNut.
     */
    private void statsDeviceDeleteEvent(Nut nut, String delByType) {
        // stats event
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        map.put("key_device_status", delByType);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_delete", map);
    }

}
