/*
 * Shows the details of one tracker received in the "nut" intent extra, lets its owner change the
 * avatar, name, category and remark, and removes the tracker from the account. onCreate stores the
 * Nut in mNut, and initView fills the rows and routes their taps to onClick(View). Edits come back
 * through the shared "input_text" dialog, handled in onClick(DialogFragment, int), or through
 * child activities handled in onActivityResult, and each edit is saved with updateNutToDB.
 * Deletion starts in performUnbind, which picks a confirmation dialog. For a connected device the
 * code sends a delete command to the BLE service and waits for MSG_DEVICE_CONTROL_RESPONSE in
 * handleMessage, giving up after 30 seconds. deleteNut then removes the record locally or on the
 * server and returns to MainActivity. The service is bound only between onStart and onStop, so
 * device responses arrive only in that window.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.DeleteNutDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.wellelio.nutapp.ui.fragment.dialog.ProgressDialogFragment;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PickPhotoUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements two onClick methods that differ only in parameters: onClick(View) handles taps on the
 * layout rows, and onClick(DialogFragment, int) handles positive buttons of dialogs built with
 * this activity as their listener.
 */
public class AboutNutActivity extends BaseActivity implements
        View.OnClickListener,
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    /**
     * Both permission codes lead back to showPickPhotoBLDialog in onRequestPermissionsResult. The
     * code in this class only ever requests the camera code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private static final int REQUEST_STORAGE_PERMISSION = 102;
    /**
     * Request codes for child activities; their results are read in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_CATEGORY = 103;
    private static final int REQUEST_CODE_SHARE_MANAGER = 104;

    /**
     * onClick(DialogFragment, int) dispatches on the fragment tag, so each confirmation dialog
     * must be shown with one of these tags.
     */
    private static final String DIALOG_TAG_DELETE = "delete";
    private static final String DIALOG_TAG_MASTER_DELETE_SHARED = "master_delete_shared";
    private static final String DIALOG_TAG_SUB_DELETE_SHARED = "sub_delete_shared";

    /**
     * Tap counters for hidden features. They are never reset, and each new value is passed to
     * GeneralUtil.clickShowHideFeature, which decides whether that tap reveals the feature.
     */
    private int showUpdateTimeCount = 0;
    private int showBatteryListCount = 0;
    private int showAdvancedSettingCount = 0;

    /**
     * Set just before the shared "input_text" dialog opens. When the dialog confirms, true saves
     * the text as the name and false saves it as the remark.
     */
    private boolean isEditDeviceName = false;

    /**
     * The tracker shown on this screen, set once in onCreate. Edits change it in place and then
     * write it to the database.
     */
    private Nut mNut;

    /**
     * Countdown that keeps the delete button disabled in the disconnected-unbind dialog. A new one
     * replaces the old one each time that dialog opens.
     */
    private CountDownTimer mBtnCDT;

    /**
     * Timeout for a delete command sent to a connected device: 30 000 ms in total with 1 s ticks.
     * It starts when the command is sent and is cancelled when the device's delete callback
     * arrives. onDestroy cancels it and sets it to null, which is why each use checks for null.
     */
    private CountDownTimer mDeleteCDT = new CountDownTimer(30 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            //Empty
        }

        @Override
        public void onFinish() {
            // Reached only if no delete callback for this device arrived within 30 seconds, so the
            // progress dialog is closed and a failure is reported.
            ProgressDialogFragment.hide(AboutNutActivity.this);
            ToastUtils.show(AboutNutActivity.this,
                    getString(R.string.settings_delete_failure));
        }
    };

    /**
     * The BLE service sends responses for any device. A response is dropped when no tracker is
     * loaded or when its device id differs from mNut.bleDeviceId.
     */
    private boolean isNeedDrop(String deviceId) {
        return mNut == null || !mNut.bleDeviceId.equals(deviceId);
    }

    /**
     * Receives messages from the service through the messenger set up in onCreate. Messages that
     * arrive while the activity is finishing are ignored so that no dialogs or toasts are shown on
     * a closing screen.
     */
    @Override
    public void handleMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        Bundle bundle = msg.getData();
        // Only device-control responses matter here; any other message type falls through and is
        // ignored.
        switch (msg.what) {
            case MessageConst.MSG_DEVICE_CONTROL_RESPONSE:
                handleDeviceControlCallback(bundle);
                break;
        }
    }

    /**
     * Handles a device-control response. Only the delete callback for the current device is acted
     * on. The timeout is cancelled first so it cannot later show a second failure toast after the
     * real result has been handled.
     */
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

        if (cmdCode == DeviceCmdFactory.DCMD_CALLBACK_DELETE) {
            boolean result = DeviceCmdFactory.parseBooleanResult(bundle);
            if (mDeleteCDT != null) {
                mDeleteCDT.cancel();
            }
            ProgressDialogFragment.hide(this);
            if (result) {
                // Chooses the status label for analytics from the tracker's state when the device
                // confirmed deletion. For example, STATUS_LOSING gives "value_lost", and any
                // status other than binding or losing gives "value_disconnect".
                String statsValue;
                if (mNut.nutStatus == Nut.STATUS_BINDING) {
                    statsValue = "value_connect";
                } else if (mNut.nutStatus == Nut.STATUS_LOSING) {
                    statsValue = "value_lost";
                } else {
                    statsValue = "value_disconnect";
                }
                statsDeviceDeleteEvent(mNut, statsValue);

                // The device has confirmed, so the record is now removed locally or on the server,
                // depending on its sync state.
                deleteNut(mNut);
            } else {
                ToastUtils.show(this, R.string.settings_delete_failure);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The messenger is created before the layout is set and before the service is bound in
        // onStart, so service messages have a receiver.
        initMessenger();
        setContentView(R.layout.activity_about_nut);
        setDefaultTitle(R.string.title_about_nut);

        // The tracker extra is required; both the intent and the extra go through checkNotNull
        // before initView uses them.
        Nut nut = checkNotNull(getIntent()).getParcelableExtra("nut");
        nut = checkNotNull(nut);
        mNut = nut;
        initView(nut);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop means delete callbacks sent while the screen is
        // stopped are not received. In that case the 30-second timeout still runs and reports
        // failure.
        bindBleService();
    }

    @Override
    protected void onStop() {
        unBindBleService();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both timers are stopped so their callbacks cannot update dialogs or show toasts after
        // the activity is gone.
        if (mDeleteCDT != null) {
            mDeleteCDT.cancel();
            mDeleteCDT = null;
        }
        if (mBtnCDT != null) {
            mBtnCDT.cancel();
            mBtnCDT = null;
        }
        super.onDestroy();
    }

    /**
     * The parameter named mNut hides the field. The power checks run in order: full, under full,
     * half, low, critically low. The first match picks the icon, and the full icon is the fallback
     * when none match. A disconnected device, or one without a valid power value, shows the
     * empty-battery icon.
     */
    private void setBatteryLevelIcon(ImageView iv_battery, Nut mNut) {
        if (iv_battery != null && mNut != null) {
            if (mNut.isConnectedStatus() && mNut.isValidPower()) {
                int battRes;
                if (mNut.isFullPower()) {
                    battRes = R.drawable.ic_list_battery_full_gray;
                } else if (mNut.isUnderFullPower()) {
                    battRes = R.drawable.ic_list_battery_under_full_gray;
                } else if (mNut.isHalfPower()) {
                    battRes = R.drawable.ic_list_battery_half_gray;
                } else if (mNut.isLowPower()) {
                    battRes = R.drawable.ic_list_battery_low_gray;
                } else if (mNut.isCriticallyLowPower()) {
                    battRes = R.drawable.ic_list_battery_critically_low_gray;
                } else {
                    battRes = R.drawable.ic_list_battery_full_gray;
                }
                iv_battery.setImageResource(battRes);
            } else {
                iv_battery.setImageResource(R.drawable.ic_list_battery_null);
            }
        }
    }

    /**
     * Each text row shows "-" when its value is empty. The avatar is loaded from the mNut field,
     * which is the same object onCreate passes in as nut. The click listeners at the end are
     * attached even when nut is null.
     */
    private void initView(Nut nut) {
        if (nut != null) {
            MyImageLoader.loadNutAvatar((CircleImageView) findViewById(R.id.civ_avatar), mNut);

            TextView tvDeviceName = findViewById(R.id.tv_about_device_name_text);
            String name = nut.name;
            tvDeviceName.setText(TextUtils.isEmpty(name) ? "-" : name);

            TextView tvDeviceDesc = findViewById(R.id.tv_about_device_remark_text);
            String remark = nut.remark;
            tvDeviceDesc.setText(TextUtils.isEmpty(remark) ? "-" : remark);

            TextView tvDeviceCategory = findViewById(R.id.tv_about_device_category_text);
            tvDeviceCategory.setText(nut.categoryNameResId());

            TextView tvActivatedTime = findViewById(R.id.tv_activated_time);
            String createTime = FormatUtils.convertSec2Str(nut.createTime);
            tvActivatedTime.setText(TextUtils.isEmpty(createTime) ? "-" : createTime);

            TextView tvProductId = findViewById(R.id.tv_product_id);
            String productId = String.valueOf(nut.productId);
            tvProductId.setText(TextUtils.isEmpty(productId) ? "-" : productId);

            TextView tvMac = findViewById(R.id.tv_mac);
            String mac = nut.getMacAddress();
            tvMac.setText(TextUtils.isEmpty(mac) ? "-" : mac);

            TextView tvDeviceId = findViewById(R.id.tv_device_id);
            String deviceId = nut.bleDeviceId;
            tvDeviceId.setText(TextUtils.isEmpty(deviceId) ? "-" : deviceId);

            TextView tvHardware = findViewById(R.id.tv_hardware);
            String hardware = nut.hardware;
            tvHardware.setText(TextUtils.isEmpty(hardware) ? "-" : hardware);

            TextView tvFirmware = findViewById(R.id.tv_firmware);
            String firmware = nut.firmware;
            tvFirmware.setText(TextUtils.isEmpty(firmware) ? "-" : firmware);

            // The battery icon and the percentage text share a slot. The text starts hidden,
            // tapping the icon swaps to the text, and tapping the text swaps back.
            ImageView ivBattery = findViewById(R.id.iv_battery);
            setBatteryLevelIcon(ivBattery, nut);
            ivBattery.setVisibility(View.VISIBLE);
            ivBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView ivBattery = findViewById(R.id.iv_battery);
                    ivBattery.setVisibility(View.GONE);
                    TextView tvBattery = findViewById(R.id.tv_battery);
                    tvBattery.setVisibility(View.VISIBLE);
                }
            });
            TextView tvBattery = findViewById(R.id.tv_battery);
            String batteryPercentValue = nut.getBatteryLevelPercentValue();
            tvBattery.setText(TextUtils.isEmpty(batteryPercentValue) ? "-" : batteryPercentValue);
            tvBattery.setVisibility(View.GONE);
            tvBattery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView ivBattery = findViewById(R.id.iv_battery);
                    ivBattery.setVisibility(View.VISIBLE);
                    TextView tvBattery = findViewById(R.id.tv_battery);
                    tvBattery.setVisibility(View.GONE);
                }
            });

            // The bottom action reads as unbind for the owner and as delete-share for a tracker
            // shared with this user. onClick uses the same isMine test to choose the action.
            TextView tvDeleteDevice = findViewById(R.id.tv_about_device_delete);
            tvDeleteDevice.setText(getString(nut.isMine ? R.string.settings_more_unbind :
                    R.string.settings_more_del_share));
        }

        // Add listeners
        findViewById(R.id.civ_avatar).setOnClickListener(this);
        // The avatar image and its edit label open the same photo picker.
        findViewById(R.id.tv_edit_avatar).setOnClickListener(this);

        findViewById(R.id.fl_about_device_name).setOnClickListener(this);
        findViewById(R.id.fl_about_device_category).setOnClickListener(this);
        findViewById(R.id.fl_about_device_remark).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_activated_time).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_product_id).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_mac).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_device_id).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_hardware).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_firmware).setOnClickListener(this);
        findViewById(R.id.fl_about_nut_battery).setOnClickListener(this);

        findViewById(R.id.fl_about_device_delete).setOnClickListener(this);
        findViewById(R.id.tv_advanced_setting).setOnClickListener(this);
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View v) {
        // Edit rows act only for the owner. Info rows either copy their value or count taps toward
        // a hidden feature.
        switch (v.getId()) {
            case R.id.civ_avatar:
            case R.id.tv_edit_avatar:
                showPickPhotoBLDialog();
                break;
            case R.id.fl_about_device_name:
                performModifyName();
                break;
            case R.id.fl_about_device_category:
                performModifyCategory();
                break;
            case R.id.fl_about_device_remark:
                performModifyRemark();
                break;
            case R.id.fl_about_nut_activated_time:
                // Once the helper accepts the tap count, the activation-time row shows the last
                // update time instead. Nothing in this class switches it back.
                showUpdateTimeCount++;
                if (mNut != null && GeneralUtil.clickShowHideFeature(showUpdateTimeCount)) {
                    TextView tvActivatedTime = findViewById(R.id.tv_activated_time);
                    String updateTime = FormatUtils.convertSec2Str(mNut.updateTime);
                    tvActivatedTime.setText(TextUtils.isEmpty(updateTime) ? "-" : updateTime);
                }
                break;
            case R.id.fl_about_nut_product_id:
                // The advanced-setting entry is revealed only when TargetUtils.isShowOfficialApp()
                // is true and the tap count passes the helper's check.
                showAdvancedSettingCount++;
                if (TargetUtils.isShowOfficialApp() &&
                        GeneralUtil.clickShowHideFeature(showAdvancedSettingCount)) {
                    View advancedView = findViewById(R.id.tv_advanced_setting);
                    advancedView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_advanced_setting:
                if (mNut != null) {
                    Intent intent = new Intent(this, AdvancedSettingActivity.class);
                    intent.putExtra("nut", mNut);
                    showActivity(intent);
                }
                break;
            // Each copy row copies its value under a localized label, and nothing is copied when
            // the value is empty.
            case R.id.fl_about_nut_mac:
                if (mNut != null && !TextUtils.isEmpty(mNut.getMacAddress())) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_mac_address),
                            mNut.getMacAddress());
                }
                break;
            case R.id.fl_about_nut_device_id:
                if (mNut != null && !TextUtils.isEmpty(mNut.bleDeviceId)) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_device_id),
                            mNut.bleDeviceId);
                }
                break;
            case R.id.fl_about_nut_hardware:
                if (mNut != null && !TextUtils.isEmpty(mNut.hardware)) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_hardware_version),
                            mNut.hardware);
                }
                break;
            case R.id.fl_about_nut_firmware:
                if (mNut != null && !TextUtils.isEmpty(mNut.firmware)) {
                    GeneralUtil.copyToClipboard(this, getString(R.string.about_device_firmware_version),
                            mNut.firmware);
                }
                break;
            case R.id.fl_about_nut_battery:
                // The hidden battery history opens with the device id in the "device_id" extra.
                showBatteryListCount++;
                if (mNut != null && GeneralUtil.clickShowHideFeature(showBatteryListCount)) {
                    Intent intent = new Intent(this, BatteryListActivity.class);
                    intent.putExtra("device_id", mNut.bleDeviceId);
                    showActivity(intent);
                }
                break;
            case R.id.fl_about_device_delete:
                // A shared tracker that the user does not own only removes the share. Owners, and
                // the case where mNut is null, go to performUnbind, which returns early on null.
                if (mNut != null && !mNut.isMine) {
                    showSubDeleteSharedNut();
                } else {
                    performUnbind();
                }
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity in the task come to the front and
     * finishes the activities above it, including this one.
     */
    private void backToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityCompat(intent);
    }

    /**
     * Without camera permission this only asks for it. onRequestPermissionsResult calls this
     * method again once permission is granted, and the picker then opens.
     */
    private void showPickPhotoBLDialog() {
        if (!GeneralUtil.isCameraGranted(this)) {
            GeneralUtil.requestGrantCamera(this, REQUEST_CAMERA_PERMISSION);
        } else {
            performModifyAvatar();
        }
    }

    /**
     * Owner only. A photo from the camera or the gallery goes to cropping, and the cropped path
     * comes back in onActivityResult under REQUEST_CODE_CROP.
     */
    private void performModifyAvatar() {
        if (mNut != null && mNut.isMine) {
            PickPhotoBLDialog.newInstance()
                    .setOnTypeSelectedListener((type, argument) -> {
                        switch (type) {
                            case "pick_photo_camera":
                            case "pick_photo_gallery":
                                PickPhotoUtils.beginCropImage(this, argument.getString("pick_photo_path"));
                                break;
                        }
                    }).show(getSupportFragmentManager());
        }
    }

    /**
     * Sets the flag before showing the dialog. The dialog's confirm button reaches
     * onClick(DialogFragment, int) with tag "input_text", where the flag routes the text to the
     * name.
     */
    private void performModifyName() {
        if (mNut != null && mNut.isMine) {
            isEditDeviceName = true;
            InputTextDialogFragment fragment = InputTextDialogFragment.newInstance(
                    this, mNut.name, this);
            fragment.show(this, "input_text");
        }
    }

    /**
     * Owner only. The chosen category comes back as the "selected_category" extra with
     * REQUEST_CODE_SET_CATEGORY.
     */
    private void performModifyCategory() {
        if (mNut != null && mNut.isMine) {
            Intent intentModifyCat = new Intent(this, SettingCategoryActivity.class);
            intentModifyCat.putExtra("nut", mNut);
            showActivityForResult(intentModifyCat, REQUEST_CODE_SET_CATEGORY);
        }
    }

    /**
     * Shares the "input_text" dialog with the name edit. Clearing the flag makes the confirmed
     * text go to the remark.
     */
    private void performModifyRemark() {
        if (mNut != null && mNut.isMine) {
            isEditDeviceName = false;
            InputTextDialogFragment fragment = InputTextDialogFragment.newInstance(
                    this, mNut.remark, this);
            fragment.show(this, "input_text");
        }
    }

    /**
     * Requires a network connection before any dialog opens. An owner whose tracker still has
     * shared users is sent to share management first. A connected tracker, or one for which
     * isNewOauth() holds, gets the plain delete dialog. Otherwise the disconnected warning is
     * shown, possibly with a countdown.
     */
    private void performUnbind() {
        if (mNut == null) {
            return;
        }

        if (!GeneralUtil.isConnected(this)) {
            ToastUtils.showWarn(this, R.string.toast_connect_internet_delete);
            return;
        }

        if (mNut.isMine && mNut.sharedUsers != null && mNut.sharedUsers.size() > 0) {
            showMasterDeleteShareDialog();
        } else if (mNut.isConnectedStatus() || mNut.isNewOauth()) {
            showUnbindDialog();
        } else {
            showUnbindDisconnectedDialog();
        }
    }

    /**
     * The positive button opens ShareManageActivity instead of deleting. The negative button has
     * no listener and only closes the dialog.
     */
    private void showMasterDeleteShareDialog() {
        String msg = getString(R.string.dmsg_delete_nut_with_share);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setNegativeButton(R.string.dbtn_ok, null)
                .setPositiveButton(R.string.dbtn_confirm, this);
        DeleteNutDialogFragment deleteNutDF = DeleteNutDialogFragment.newInstance(mNut, msg, builder);
        deleteNutDF.show(this, DIALOG_TAG_MASTER_DELETE_SHARED);
    }

    private void showUnbindDialog() {
        String msg = getString(R.string.dmsg_delete_nut);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_delete, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment deleteNutDF = DeleteNutDialogFragment.newInstance(mNut, msg, builder);
        deleteNutDF.show(this, DIALOG_TAG_DELETE);
    }

    private void showUnbindDisconnectedDialog() {
        String msg = getString(R.string.dmsg_delete_disconnect);
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_delete, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment deleteNutDF = DeleteNutDialogFragment.newInstance(mNut, msg, builder);
        deleteNutDF.show(this, DIALOG_TAG_DELETE);

        // The countdown is added only when the product's unbindCountdown config exists, has status
        // 1 and has a value greater than 0.
        Product product = ProductDataHelper.getInstance().getProductById(mNut.productId);
        if (product != null && product.unbindCountdown != null
                && product.unbindCountdown.status == 1 && product.unbindCountdown.value > 0) {
            setBtnCountDownTimer(deleteNutDF, product.unbindCountdown.value);
        }
    }

    /**
     * Disables the dialog's delete button for about value seconds and shows the remaining seconds
     * in its label. The timer runs for value + 1 seconds. The first tick comes just under that
     * total and division truncates, so value 5 gives a 6000 ms timer whose first tick at about
     * 5990 ms shows "(5)".
     */
    private void setBtnCountDownTimer(final DeleteNutDialogFragment dialog, int value) {
        if (dialog == null) {
            return;
        }

        if (mBtnCDT != null) {
            mBtnCDT.cancel();
        }
        mBtnCDT = new CountDownTimer(1000 * (value + 1), 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // If the dialog is dismissed, the timer stops itself. onFinish checks isAdded as
                // well, because the dialog may close between ticks.
                if (!dialog.isAdded()) {
                    cancel();
                    return;
                }
                int second = (int) millisUntilFinished / 1000;
                String btnTextTmp = getString(R.string.dbtn_delete) + "(" + second + ")";
                // The button is disabled again on every tick, so it cannot be confirmed before the
                // countdown ends.
                dialog.setBtnPositiveEnable(false);
                dialog.setBtnPositiveText(btnTextTmp);
                dialog.setBtnPositiveBg(R.drawable.bg_btn_gray_def);
            }

            @Override
            public void onFinish() {
                if (!dialog.isAdded()) {
                    return;
                }
                // When the countdown ends, the button is enabled and gets its normal label and
                // background back.
                dialog.setBtnPositiveEnable(true);
                dialog.setBtnPositiveText(R.string.dbtn_delete);
                dialog.setBtnPositiveBg(R.drawable.bg_btn_orange_selector);
            }
        };
        mBtnCDT.start();
    }

    /**
     * Confirming in this dialog reaches DIALOG_TAG_SUB_DELETE_SHARED, which removes only this
     * user's share through the server.
     */
    private void showSubDeleteSharedNut() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this)
                .setPositiveButton(R.string.dbtn_confirm, this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        DeleteNutDialogFragment deleteSharedNut = DeleteNutDialogFragment.newInstance(mNut,
                getString(R.string.dmsg_delete_shared_nut), builder);
        deleteSharedNut.show(this, DIALOG_TAG_SUB_DELETE_SHARED);
    }

    /**
     * The share manager returns the updated tracker, and onActivityResult copies its shared-user
     * list into mNut. The next unbind attempt checks that list.
     */
    public void requestShareManageActivity() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", mNut);
        showActivityForResult(intent, REQUEST_CODE_SHARE_MANAGER);
    }

    /**
     * Both permission codes reopen the picker, but only when verifyGrantResults accepts the
     * results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
            case REQUEST_STORAGE_PERMISSION:
                if (GeneralUtil.verifyGrantResults(grantResults)) {
                    showPickPhotoBLDialog();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, including a cancelled crop.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The new category is saved, and the avatar and category label are reloaded from the
            // updated tracker.
            case REQUEST_CODE_SET_CATEGORY:
                if (data != null && !isFinishing()) {
                    String selectedCat = data.getStringExtra("selected_category");
                    if (mNut != null && !TextUtils.isEmpty(selectedCat)) {
                        mNut.category = selectedCat;
                        CircleImageView iv = findViewById(R.id.civ_avatar);
                        MyImageLoader.loadNutAvatar(iv, mNut);
                        TextView tv = findViewById(R.id.tv_about_device_category_text);
                        tv.setText(mNut.categoryNameResId());
                        updateNutToDB(mNut);
                    }
                }
                break;
            case REQUEST_CODE_SHARE_MANAGER:
                if (data != null && !isFinishing()) {
                    // Only the shared-user list is taken from the returned tracker; it is not
                    // written to the database here.
                    Nut shareNut = data.getParcelableExtra("nut");
                    if (mNut != null && shareNut != null) {
                        mNut.updateSharedUsers(shareNut.sharedUsers);
                    }
                }
                break;
            // result of the image crop screen
            case PickPhotoUtils.REQUEST_CODE_CROP:
                // The cropped image path becomes the tracker's picture. The tracker is marked for
                // server sync and saved. A null path is only logged.
                String output = PickPhotoUtils.getOutput(data);
                if (output != null) {
                    if (mNut != null) {
                        mNut.picUrl = output;
                        MyImageLoader.loadNutAvatar(findViewById(R.id.civ_avatar), mNut);
                        mNut.setSyncStateUpdate();
                        updateNutToDB(mNut);
                    }
                } else {
                    Timber.e("crop image error");
                }
                break;
        }
    }

    @Override
    public void onClick(DialogFragment fragment, int which) {
        // Dispatch uses the tag the dialog was shown with. The negative buttons have null
        // listeners and do not reach this method.
        switch (fragment.getTag()) {
            case DIALOG_TAG_MASTER_DELETE_SHARED:
                requestShareManageActivity();
                break;
            case DIALOG_TAG_DELETE: {
                // The network is checked again because it may have dropped since performUnbind
                // opened the dialog.
                if (!GeneralUtil.isConnected(this)) {
                    ToastUtils.showCaution(this, R.string.error_no_network);
                    return;
                }
                Nut nut = this.mNut;
                if (nut == null) {
                    return;
                }
                // For a connected device, deletion waits for the device's delete callback, with a
                // progress dialog and the 30-second timeout running. For a disconnected device,
                // the command is sent with false and the record is deleted at once, without
                // waiting for a reply.
                if (nut.isConnectedStatus()) {
                    sendDeviceCmdMsgToService(DeviceCmdFactory.createDeleteCmd(this.mNut.bleDeviceId, true));
                    ProgressDialogFragment.show(this, getString(R.string.settings_loading_deleting), false);
                    if (mDeleteCDT != null) {
                        mDeleteCDT.start();
                    }
                } else {
                    sendDeviceCmdMsgToService(DeviceCmdFactory.createDeleteCmd(this.mNut.bleDeviceId, false));
                    deleteNut(this.mNut);
                }
                break;
            }
            case DIALOG_TAG_SUB_DELETE_SHARED:
                executeDelShareUser(this.mNut);
                break;
            // The same dialog edits both fields. The name is saved only when it changed and the
            // current name is not null. The remark is saved whenever the tracker exists, even if
            // the text did not change.
            case "input_text":
                InputTextDialogFragment inputTextDF = (InputTextDialogFragment) fragment;

                String editText = inputTextDF.getName();
                if (isEditDeviceName) {
                    if (mNut != null && mNut.name != null && !mNut.name.equals(editText)) {
                        mNut.name = editText;
                        TextView tvDeviceName = findViewById(R.id.tv_about_device_name_text);
                        tvDeviceName.setText(editText);
                        mNut.setSyncStateUpdate();
                        updateNutToDB(mNut);
                    }
                } else {
                    if (mNut != null) {
                        mNut.remark = editText;
                        TextView tvRemark = findViewById(R.id.tv_about_device_remark_text);
                        tvRemark.setText(editText);
                        mNut.setSyncStateUpdate();
                        updateNutToDB(mNut);
                    }
                }

                break;
        }
    }

    /**
     * The last step of every successful deletion path: the database record is removed and the user
     * returns to the main screen.
     */
    private void deleteLocalNutAndBackToMain(final Nut nut) {
        if (nut == null) {
            return;
        }
        deleteNutFromDB(nut);
        backToMainActivity();
    }

    /**
     * A tracker still in SYNC_STATE_CREATE is removed only locally. Any other tracker is first
     * saved as SYNC_STATE_DELETE and then deleted on the server, so if the request fails the local
     * record keeps its pending-delete state.
     */
    private void deleteNut(final Nut nut) {
        if (nut == null) {
            return;
        }
        if (nut.syncServerState == Nut.SYNC_STATE_CREATE) {
            deleteLocalNutAndBackToMain(nut);
        } else {
            nut.syncServerState = Nut.SYNC_STATE_DELETE;
            updateNutToDB(nut);
            executeDeleteNut(nut);
        }
    }

    /**
     * Deletes the tracker on the server by its tagId. Success, or a NUT_NOT_EXIST error, counts as
     * deleted and removes the local record. Any other error only shows a message, and the record
     * stays in SYNC_STATE_DELETE.
     */
    private void executeDeleteNut(final Nut nut) {
        if (nut == null) {
            return;
        }
        ProgressDialogFragment.show(this, getString(R.string.settings_loading_deleting), false);
        AppRetrofit.getNutApi()
                .deleteNut(AppRetrofit.createSingleRequestBody("tagId", nut.tagId))
                .enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                ProgressDialogFragment.hide(AboutNutActivity.this);
                deleteLocalNutAndBackToMain(nut);
            }

            @Override
            public void onError(ApiError error) {
                ProgressDialogFragment.hide(AboutNutActivity.this);
                if (error.errorCode == HandleErrorHelper.NUT_NOT_EXIST) {
                    deleteLocalNutAndBackToMain(nut);
                } else {
                    HandleErrorHelper.showApiErrorMsg(AboutNutActivity.this,
                            error.errorCode, error.errorMsg);
                }
            }
        });
    }

    /**
     * Removes this user's share of the tracker using its uuid, with an empty second argument. On
     * success the device is told to forget the binding with the false flag, the event is logged
     * and the local record is removed. The three not-exist error codes are handled the same way,
     * minus the device command.
     */
    private void executeDelShareUser(final Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialogFragment.show(this);
        AppRetrofit.getAccountApi()
                .deleteShared(new DeleteSharedRequestBody(nut.uuid, ""))
                .enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                LoadingDialogFragment.hide(AboutNutActivity.this);
                sendDeviceCmdMsgToService(DeviceCmdFactory.createDeleteCmd(nut.bleDeviceId, false));
                statsDeviceDeleteEvent(nut, "value_shared");
                deleteLocalNutAndBackToMain(nut);
            }

            @Override
            public void onError(ApiError error) {
                LoadingDialogFragment.hide(AboutNutActivity.this);
                if (error.errorCode == HandleErrorHelper.NUT_NOT_EXIST
                        || error.errorCode == HandleErrorHelper.NUT_SHARE_ARTICLE_NOT_EXIST
                        || error.errorCode == HandleErrorHelper.NUT_SHARE_RECORD_NOT_EXIST) {
                    statsDeviceDeleteEvent(nut, "value_shared");
                    deleteLocalNutAndBackToMain(nut);
                } else {
                    HandleErrorHelper.showApiErrorMsg(AboutNutActivity.this,
                            error.errorCode, error.errorMsg);
                }
            }
        });
    }

    /**
     * Logs a deletion analytics event with the product id, the category and a status label. "Null"
     * is used in place of a missing tracker or category, so the product id for a missing tracker
     * is also "Null".
     */
    private void statsDeviceDeleteEvent(Nut nut, String value) {
        Map<String, String> eventParams = new HashMap<>();
        String productId = nut != null ? "" + nut.productId : "Null";
        eventParams.put("key_device_id", productId);
        String category = nut != null && nut.category != null ? nut.category : "Null";
        eventParams.put("key_device_type", category);
        eventParams.put("key_device_status", value);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_delete", eventParams);
    }
}
