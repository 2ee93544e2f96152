/*
 * Drives a firmware update of one nut over BLE with the Nordic DFU library. On creation it
 * resolves the firmware file from the nut's product, or, for a test user with no download, from a
 * bundled asset. When serviceConnected runs, it uploads at once if the nut is already in DFU
 * status; otherwise it sends a DFU-mode command and uploads once the device answers. Two countdown
 * timers guard the phases: one for the connection, one for the first progress after an upload
 * starts. Library callbacks update the progress views, run bounded retries and raise result
 * dialogs, whose buttons choose between retrying and returning to the main screen.
 */
package com.wellelio.nutapp.dfu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.TypeConvertUtils;
import com.wellelio.nutapp.viewmodel.NutViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import timber.log.Timber;

/**
 * DFU界面
 */
public class DfuActivity extends BaseActivity implements
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener {

    /**
     * Timeout, in milliseconds, for the first progress callback after an upload starts; the
     * connection timer below gets 90 s.
     */
    private static final int DFU_OUT_PERIOD = 60_000;
    private static final int CONNECT_OUT_PERIOD = 90_000;

    /**
     * 最多重试5次
     */
    private static final int DFU_MAX_RETRY_COUNT = 5;
    /**
     * Dialog tags; onClick switches on these to tell the dialogs apart, and tryToHideDialog finds
     * the failure dialog by its tag.
     */
    private static final String TAG_DIALOG_FAILED = "dfu_failed";
    private static final String TAG_DIALOG_SUCCESS = "dfu_success";
    private static final String TAG_DIALOG_CONNECT_OVER_TIME = "dfu_connect_overtime";
    /**
     * Counts automatic retries within one attempt; onError stops retrying at DFU_MAX_RETRY_COUNT,
     * and the failure dialog's retry button resets it to 0.
     */
    private int mRetryCount = 0;
    /**
     * False while the DFU timer is armed and no progress has arrived. startDfuCountDownTimer
     * clears it and cancelDfuCountDownTimer sets it, so the timer's onFinish acts only if no
     * progress or error cancelled it first.
     */
    private boolean mIsDfuStart = false;
    private Nut mNut;
    private File mFile;
    private Firmware mFirmware;
    private TextView mTvPercentProgress;
    private TextView mTvProgressLog;
    private ProgressBar mProgressBar;
    /**
     * Set once the completion callback runs; serviceConnected and the DFU-mode response handler
     * then do nothing, so a later rebind cannot start a second upload.
     */
    private boolean mIsDfuCompleted = false;
    /**
     * Only onFinish matters here; the one-second ticks are ignored.
     */
    private CountDownTimer mDfuCountDownTimer = new CountDownTimer(DFU_OUT_PERIOD, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // On timeout with no progress seen, broadcasts action 2 to the DFU service and shows
            // the failure dialog.
            if (!mIsDfuStart) {
                performDfuAction(2);
                showDfuFailedDialog();
            }
        }
    };

    /**
     * Started after the DFU-mode command is sent. It is cancelled only by onDeviceConnecting, so
     * it fires if the library never starts connecting within 90 s.
     */
    private CountDownTimer mConnectCountDownTimer = new CountDownTimer(CONNECT_OUT_PERIOD, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Clears the status text before the timeout dialog offers a retry.
            mTvProgressLog.setText("");
            showConnectTimeoutDialog();
        }
    };

    /**
     * Receives the DFU library's callbacks; it is registered only between onResume and onPause, so
     * no callbacks reach the views while the screen is paused.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            // The library has begun connecting, so the connection timeout is no longer needed.
            mTvProgressLog.setText(R.string.dfu_connecting_device);
            cancelConnectCountDownTimer();
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            mTvProgressLog.setText(R.string.dfu_prepare_update);
            // Arms the 60 s watchdog that waits for the first progress callback.
            startDfuCountDownTimer();
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        @Override
        public void onProgressChanged(String deviceAddress, final int percent, final float speed, float avgSpeed, final int currentPart, int partsTotal) {
            // Only the first progress event after arming cancels the timer, because
            // cancelDfuCountDownTimer sets mIsDfuStart to true.
            if (!mIsDfuStart) {
                cancelDfuCountDownTimer();
            }
            mTvProgressLog.setText(R.string.dfu_progress_update);
            mProgressBar.setProgress(percent);
            mTvPercentProgress.setText(percent + "%");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // The completion work runs 200 ms after the callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Marks the nut disconnected in the database, since it reboots after the
                    // update, and deletes the file that was uploaded.
                    mIsDfuCompleted = true;
                    mNut.nutStatus = Nut.STATUS_DISCONNECT;
                    updateNutToDB(mNut);
                    if (mFile != null) {
                        mFile.delete();
                    }
                    // 升级完成后删除已下载的固件并清空本地路径
                    if (mNut != null && mFirmware != null) {
                        // Compares versions as integers, so both strings must parse; for example a
                        // nut firmware of 12 against a server version of 12 counts as upgraded,
                        // and only then is the stored download removed and its path cleared in the
                        // product record.
                        if (isFirmwareUpgradeCompleted(mNut.firmware, mFirmware.firmwareVersion)) {
                            if (!TextUtils.isEmpty(mFirmware.localPath)) {
                                File oldFirmware = new File(mFirmware.localPath);
                                if (oldFirmware.exists()) {
                                    oldFirmware.delete();
                                }
                                mFirmware.localPath = "";
                                ProductDataHelper.getInstance().updateFirmwareOfProduct(mNut.productId, mFirmware);
                            }
                        }
                    }
                    // Persistence and file cleanup above run even while finishing; only the view
                    // updates and dialogs below are skipped.
                    if (isFinishing()) {
                        return;
                    }
                    mProgressBar.setProgress(100);
                    mTvPercentProgress.setText("100%");
                    mTvProgressLog.setText(R.string.dfu_udpate_success);
                    // Asks the service to scan again, so the nut can be found after it reboots.
                    restartScanToConnect();
                    showDfuSuccessDialog();
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
        }

        /**
         * 出现错误码 4102、133、19、129 时重试上传，否则提示失败
         */
        @Override
        public void onError(String deviceAddress, final int error, final int errorType, final String message) {
            Timber.i("upload error error code %s error type %s message %s", error, errorType, message);
            // Up to five retries start a fresh upload with no timer restart; for example, the
            // sixth matching error, or any error with another code, cancels the watchdog and shows
            // the failure dialog.
            if (mRetryCount < DFU_MAX_RETRY_COUNT && (error == 4102 || error == 133 || error == 19 || error == 129)) {
                mRetryCount++;
                performUpload();
            } else {
                cancelDfuCountDownTimer();
                // Removes any failure dialog already showing, so a second one is not stacked on
                // top of it.
                tryToHideDialog();
                showDfuFailedDialog();
            }
        }
    };

    @Override
    protected void serviceConnected() {
        // Binding happens in every onStart, so this callback can repeat; after completion it must
        // not restart the update.
        if (mIsDfuCompleted) {
            return;
        }
        //没进入升级模式的，发送升级指令
        if (mNut.nutStatus == Nut.STATUS_DFU) {
            // A nut already in DFU status skips the mode command and uploads at once under the DFU
            // watchdog.
            performUpload();
            startDfuCountDownTimer();
        } else {
            // Otherwise it asks the device to enter DFU mode, arms the connection timeout and
            // restarts scanning; handleMessage uploads once the device answers.
            sendDfuCommand();
            startConnectCountDownTimer();
            restartScanToConnect();
        }
    }

    private void sendDfuCommand() {
        // The command bundle is built for this nut's device id and sent through the service
        // messenger.
        Bundle dfuCmd = DeviceCmdFactory.createDfuModeCmd(mNut.bleDeviceId);
        sendDeviceCmdMsgToService(dfuCmd);
    }

    private void restartScanToConnect() {
        sendMsgToService(MessageConst.MSG_RESTART_SCHEDULE_SCAN);
    }

    private boolean isNeedDrop(String bleDeviceId) {
        // A response is ignored when no nut is loaded or when it belongs to another device.
        return mNut == null || !mNut.bleDeviceId.equals(bleDeviceId);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle mData = msg.getData();
        if (mData == null) {
            return;
        }
        final int msgId = msg.what;
        // Only device-control responses are handled; other message ids are ignored.
        if (msgId == MessageConst.MSG_DEVICE_CONTROL_RESPONSE) {
            final int cmdCode = DeviceCmdFactory.parseCmdCode(mData);
            if (isNeedDrop(DeviceCmdFactory.parseDeviceId(mData))) {
                return;
            }
            if (cmdCode == DeviceCmdFactory.DCMD_CALLBACK_DFU_MODE) {
                // Once DFU is complete, further mode responses are ignored.
                if (mIsDfuCompleted) {
                    return;
                }
                boolean isSuccess = DeviceCmdFactory.parseBooleanResult(mData);
                // A failed result only shows a toast; the code below still sets DFU status and
                // starts the upload.
                if (!isSuccess) {
                    ToastUtils.showCaution(DfuActivity.this, R.string.toast_fail_retry);
                }
                //设置进入升级模式
                if (mNut.nutStatus != Nut.STATUS_DFU) {
                    mNut.nutStatus = Nut.STATUS_DFU;
                }
                performUpload();
            }
        }
    }

    private void startDfuCountDownTimer() {
        // Arming clears mIsDfuStart so that the timer's onFinish can report a timeout; both DFU
        // timer methods null-check because onDestroy nulls the timer.
        mIsDfuStart = false;
        if (mDfuCountDownTimer != null) {
            mDfuCountDownTimer.start();
        }
    }

    private void cancelDfuCountDownTimer() {
        // Cancelling sets mIsDfuStart, which also stops onProgressChanged from cancelling again on
        // later events.
        mIsDfuStart = true;
        if (mDfuCountDownTimer != null) {
            mDfuCountDownTimer.cancel();
        }
    }

    private void startConnectCountDownTimer() {
        if (mConnectCountDownTimer != null) {
            mConnectCountDownTimer.start();
        }
    }

    private void cancelConnectCountDownTimer() {
        if (mConnectCountDownTimer != null) {
            mConnectCountDownTimer.cancel();
        }
    }

    /**
     * Cancelable with back but not by an outside touch; retry and cancel are handled in onClick
     * under its tag.
     */
    private void showConnectTimeoutDialog() {
        new BaseDialogFragment.Builder(this)
                .setCancelable(true)
                .setCancelableOutside(false)
                .setTitle(R.string.title_connect_timeout)
                .setMessage(R.string.dmsg_dfu_connect_overtime)
                .setPositiveButton(R.string.dbtn_retry, this)
                .setNegativeButton(R.string.dbtn_cancel, this)
                .create()
                .show(this, TAG_DIALOG_CONNECT_OVER_TIME);
    }

    private void showDfuFailedDialog() {
        new BaseDialogFragment.Builder(this)
                .setCancelableOutside(false)
                .setCancelable(false)
                .setTitle(R.string.dfu_update_failed)
                .setMessage(getString(R.string.dmsg_dfu_failed_tips))
                .setPositiveButton(R.string.dbtn_retry, this)
                .setNegativeButton(R.string.dbtn_cancel, this)
                .create()
                .show(this, TAG_DIALOG_FAILED);
    }

    private void showDfuSuccessDialog() {
        new BaseDialogFragment.Builder(this)
                .setCancelableOutside(false)
                .setCancelable(false)
                .setTitle(R.string.dfu_udpate_success)
                .setMessage(getString(R.string.dmsg_dfu_success_tips))
                .setPositiveButton(R.string.dbtn_ok, this)
                .create()
                .show(this, TAG_DIALOG_SUCCESS);
    }

    /**
     * Removal allows state loss so that it still runs if the activity has already saved its state.
     */
    private void tryToHideDialog() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(TAG_DIALOG_FAILED);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(DialogFragment fragment, int which) {
        String tag = fragment.getTag();
        // The tag set in show() picks the dialog; both failure-type dialogs delete the firmware
        // file and return to the main screen on cancel.
        switch (tag) {
            case TAG_DIALOG_CONNECT_OVER_TIME:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Retry depends on the nut's current status: binding resends the mode command,
                    // DFU uploads again, and any other status does nothing. Both branches arm the
                    // DFU watchdog, not the connection timer.
                    if (mNut.nutStatus == Nut.STATUS_BINDING) {
                        sendDfuCommand();
                        startDfuCountDownTimer();
                    } else if (mNut.nutStatus == Nut.STATUS_DFU) {
                        performUpload();
                        startDfuCountDownTimer();
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    File file = mFile;
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    gotoMainActivity();
                }
                break;
            case TAG_DIALOG_FAILED:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A manual retry restarts the retry budget and resets the progress views
                    // before uploading again.
                    mRetryCount = 0;
                    mProgressBar.setProgress(0);
                    mTvPercentProgress.setText("0%");
                    performUpload();
                    startDfuCountDownTimer();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    File file = mFile;
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    gotoMainActivity();
                }
                break;
            case TAG_DIALOG_SUCCESS:
                gotoMainActivity();
                break;
        }
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivityCompat(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        mRetryCount = 0;
        // The nut comes from the launching intent under the extra "nut"; much of the code below
        // reads its fields.
        mNut = getIntent().getParcelableExtra("nut");
        // May call finish() when no firmware is available, but the rest of onCreate still runs.
        parseDfuFirmware();
        initMessenger();
        CircleImageView civAvatar = findViewById(R.id.civ_image);
        MyImageLoader.loadNutAvatar(civAvatar, mNut);
        TextView tvName = findViewById(R.id.tv_name);
        tvName.setText(mNut.name);
        mTvProgressLog = findViewById(R.id.tv_progress_info);
        mTvPercentProgress = findViewById(R.id.tv_progress);
        mProgressBar = findViewById(R.id.pb_progress);
        mTvProgressLog.setText(R.string.dfu_connecting_device);
        mTvPercentProgress.setText("0%");
        // With no nut, an empty device id is passed to the view-model lookup.
        subscribeUi(getNutVM(mNut != null ? mNut.bleDeviceId : ""));
    }

    private void subscribeUi(NutViewModel mNutVM) {
        if (mNutVM != null) {
            mNutVM.getObservableNut().observe(this, nut -> {
                // Each emission replaces mNut, so fields set locally on the previous object, such
                // as nutStatus, give way to the observed values.
                this.mNut = nut;
            });
        }
    }

    private void parseDfuFirmware() {
        // The firmware comes from the product record for the nut's product id; when no product is
        // found, mFirmware stays null.
        Product product = ProductDataHelper.getInstance().getProductById(mNut.productId);
        if (product != null) {
            mFirmware = product.firmware;
        }
        //测试用户不需要判断下载
        if (mFirmware == null || (!MyUserManager.getInstance().isTestUser() && TextUtils.isEmpty(mFirmware.localPath))) {
            // A regular user needs a downloaded file, so a missing firmware or an empty local path
            // closes the screen.
            finish();
        } else if (TextUtils.isEmpty(mFirmware.localPath)) {
            copyRawResource();
        } else {
            mFile = new File(mFirmware.localPath);
        }
    }

    @Deprecated
    private void decryptFile() {
        try {
            AESUtils.decryptFile(AESUtils.fromAsciiString("AES_KEY_16_CHARS"), mFirmware.localPath, mFile.getAbsolutePath());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidKeyException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //注册BLE service
        bindBleService();
        // Pairs with action 0 sent in onStop, and runs on every start after the service is bound.
        performDfuAction(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration follows onResume and onPause, so progress is shown only while the screen is
        // visible.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onStop() {
        // Unbinds and broadcasts action 0 to the DFU service each time the screen stops.
        unBindBleService();
        performDfuAction(0);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Broadcasts action 2, then cancels and nulls both timers so that neither fires after
        // destruction.
        performDfuAction(2);
        if (mDfuCountDownTimer != null) {
            mDfuCountDownTimer.cancel();
            mDfuCountDownTimer = null;
        }
        if (mConnectCountDownTimer != null) {
            mConnectCountDownTimer.cancel();
            mConnectCountDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed, so the dialog buttons are the way back to the main screen
            // during an update.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 向DFU服务广播控制动作
     */
    private void performDfuAction(int action) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Intent action and extra names used by the Nordic DFU service's local broadcast receiver.
        final Intent intent = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", action);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void copyRawResource() {
        try {
            // Lists the asset root; an empty list or no matching name leaves mFile null, and
            // performUpload then shows the failure dialog.
            String[] fileNames = getAssets().list("");
            if (fileNames == null || fileNames.length == 0) {
                return;
            }
            int which = -1;
            for (int i = 0; i < fileNames.length; i++) {
                // The first name ending in .zip or .hex wins, in list order.
                if (fileNames[i].endsWith(".zip") || fileNames[i].endsWith(".hex")) {
                    which = i;
                    break;
                }
            }
            if (which == -1) {
                return;
            }
            String file = fileNames[which];
            // The copy goes into the firmware directory under the asset's name, replacing any
            // existing file.
            mFile = new File(FileUtils.getFirmwareFileDir(this), file);
            if (mFile.exists()) {
                mFile.delete();
            }
            InputStream in = getAssets().open(file);
            FileOutputStream out = new FileOutputStream(mFile);
            // Copies in 1 KB chunks until read returns no bytes; both streams are closed in
            // finally.
            byte[] buffer = new byte[1024];
            try {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Timber.e("Error while copying file " + e.toString());
        }
    }

    public void performUpload() {
        // With no firmware file there is nothing to send, so this goes straight to the failure
        // dialog.
        if (mFile == null) {
            showDfuFailedDialog();
            return;
        }
        // 1.deviceId转化为mac地址
        String deviceId = mNut.bleDeviceId;
        // The DFU target address is the numeric device id plus one, converted to a MAC; for
        // example id 1000 becomes 1001 before conversion, and a non-numeric id throws
        // NumberFormatException.
        long mDeviceId = Long.parseLong(deviceId);
        mDeviceId = mDeviceId + 1;
        String macAddr = TypeConvertUtils.deviceIdToMacAddress(mDeviceId);

        // 2.设置升级固件所需的参数
        final DfuServiceInitiator starter = new DfuServiceInitiator(macAddr)
                .setDisableNotification(true) // 不显示通知
                .setForeground(false)
                .setKeepBond(true); // 升级完成后保持绑定状态;

        // 3.固件加载
        if (MimeTypeMap.getFileExtensionFromUrl(mFile.getAbsolutePath()).matches("(?i)HEX|BIN")) {
            // An extension matching hex or bin in any case is sent as a single image with type 4;
            // any other file is treated as a zip package.
            starter.setBinOrHex(4, null, mFile.getAbsolutePath());
        } else {
            starter.setZip(mFile.getAbsolutePath());
        }
        // 开始更新；
        starter.start(this, DfuService.class);
    }

    /**
     * 判断固件是否升级OK
     *
     * @param firmware       nut固件
     * @param latestFirmware 服务器固件
     * @return true 已经升级
     */
    private boolean isFirmwareUpgradeCompleted(String firmware, String latestFirmware) {
        // Both strings must be plain integers, or NumberFormatException is thrown.
        return Integer.parseInt(firmware) >= Integer.parseInt(latestFirmware);
    }
}
