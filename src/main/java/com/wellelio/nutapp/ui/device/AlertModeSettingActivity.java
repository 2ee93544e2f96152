/*
 * Edits the alert settings of one Nut passed in the "nut" extra. These cover the alert mode
 * switch, phone-left-behind, the device-side alert with its period and countdown, and the phone
 * alert on disconnect, reconnect and repeat, with its countdown and sound. Check boxes land in
 * onCheckedChanged, and rows open number, time or sound pickers from onClick. Picker results
 * return through the dialog callback or onActivityResult. Most changes are written into mNut and
 * saved through updateNutSettingToDB, device-side ones are also sent to the BLE service, and on
 * back the edited nut is returned to the caller as the result.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.NumberPickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.TimePickerDialogFragment;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tracker模式页面
 */
public class AlertModeSettingActivity extends BaseActivity implements View.OnClickListener,
        BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Countdown choices in seconds, shared by the phone and device number pickers.
     */
    private static final String[] ALERT_VALUES = new String[]{
            "1", "3", "5", "10", "15", "30", "60"
    };
    private static final String NUMBER_PICKER_TAG_PHONE_ALERT = "number_picker_tag_phone_alert";
    private static final String NUMBER_PICKER_TAG_DEVICE_ALERT = "number_picker_tag_device_alert";
    /**
     * Request code of the sound picker; its result is read in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_SOUND = 1000;
    /**
     * Set once in onCreate and edited in place by every handler; handed back to the caller in
     * onBackPressed.
     */
    private Nut mNut;
    /**
     * Kept as fields so the picker callbacks can update the countdown labels.
     */
    private TextView tvPhoneAlertNumber;
    private TextView tvDeviceAlertNumber;
    /**
     * Tag that routes the time picker result to the matching case of the dialog callback.
     */
    public static final String TIME_PICKER_TAG_SET_TIME = "time_picker_tag_set_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMessenger();
        setContentView(R.layout.activity_alert_mode_setting);
        setDefaultTitle(R.string.settings_tab_text_mode_tracker);
        mNut = checkNotNull(getIntent().getParcelableExtra("nut"));
        initView(mNut);
    }

    /**
     * Maps a stored ringtone index to its name in the sound array. An index outside the array,
     * such as -1 or one past the end, falls back to entry 0.
     */
    private String getSoundName(int type) {
        String[] soundNames = getResources().getStringArray(R.array.sound);
        if (soundNames.length <= type || type < 0)
            type = 0;
        return soundNames[type];
    }

    private void initView(Nut nut) {
        if (nut == null) return;

        CheckBox cbSettingAlertMode = findViewById(R.id.cb_setting_alert_mode);
        // State is set before the listener is attached here and for every box below, so restoring
        // saved values does not fire onCheckedChanged and resend commands or rewrite the database.
        cbSettingAlertMode.setChecked(nut.isAlertMode());
        cbSettingAlertMode.setOnCheckedChangeListener(this);
        // 看情况是否要显示设置
        updateAlertModeSettingContainer(nut.isAlertMode());

        // 连接-手机丢失提醒
        CheckBox cbPhoneLeftBehind = findViewById(R.id.cb_phone_left_behind);
        cbPhoneLeftBehind.setChecked(nut.isPhoneLeftBehindOpen());
        cbPhoneLeftBehind.setOnCheckedChangeListener(this);

        // 连接-设备端提醒
        TextView tvAlertModeHeader = findViewById(R.id.tv_alert_mode_device_alert_header);
        tvAlertModeHeader.setText(String.format("%s:", getString(R.string.settings_device_alert)));

        CheckBox cbDeviceAlert = findViewById(R.id.cb_device_alert);
        cbDeviceAlert.setChecked(nut.isDeviceAlertOpen());
        cbDeviceAlert.setOnCheckedChangeListener(this);

        findViewById(R.id.fl_device_alert_period).setOnClickListener(this);
        // 更新设备端提醒时间段
        String deviceAlertPeriod = FormatUtils.parseTimeToString(
                nut.deviceAlertPeriodStart, nut.deviceAlertPeriodEnd);
        TextView tvDeviceAlertPeriod = findViewById(R.id.tv_device_alert_period_time);
        tvDeviceAlertPeriod.setText(deviceAlertPeriod);

        findViewById(R.id.fl_device_alert_notice).setOnClickListener(this);
        tvDeviceAlertNumber = findViewById(R.id.tv_device_alert_notice_times);
        // 初始化设备提醒倒计时
        if (nut.bleDeviceAlertTime == 0) {
            // A zero device countdown is shown as 5 but not saved here, unlike the phone countdown
            // below.
            nut.bleDeviceAlertTime = 5;
        }
        tvDeviceAlertNumber.setText(String.format(Locale.getDefault(), "%ds", nut.bleDeviceAlertTime));


        // 连接-手机提醒
        TextView tvPhoneAlertHeader = findViewById(R.id.tv_alert_mode_phone_alert_header);
        tvPhoneAlertHeader.setText(String.format("%s:", getString(R.string.settings_phone_alert)));

        CheckBox cbPhoneAlertDisconnect = findViewById(R.id.cb_phone_alert_disconnect);
        cbPhoneAlertDisconnect.setChecked(nut.isPhoneAlertOpen());
        cbPhoneAlertDisconnect.setOnCheckedChangeListener(this);

        findViewById(R.id.fl_phone_alert_notice).setOnClickListener(this);
        findViewById(R.id.fl_phone_alert_sound).setOnClickListener(this);
        tvPhoneAlertNumber = findViewById(R.id.tv_phone_alert_notice_times);

        CheckBox cbPhoneAlertConnect = findViewById(R.id.cb_phone_alert_connect);
        cbPhoneAlertConnect.setChecked(nut.isReconnectAlertOpen());
        cbPhoneAlertConnect.setOnCheckedChangeListener(this);

        CheckBox cbPhoneAlertRepeat = findViewById(R.id.cb_phone_alert_repeat);
        // Repeat remind counts as on only for the value 1; any other stored value leaves the box
        // unchecked.
        cbPhoneAlertRepeat.setChecked(nut.disconnectRepeatRemind == 1);
        cbPhoneAlertRepeat.setOnCheckedChangeListener(this);

        // 初始化手机提醒倒计时
        if (nut.remindTime == 0) {
            // A zero phone countdown is replaced by 5 and saved at once.
            nut.remindTime = 5;
            updateNutSettingToDB(mNut);
            tvPhoneAlertNumber.setText("5s");
        } else {
            tvPhoneAlertNumber.setText(String.format(Locale.getDefault(), "%ds", nut.remindTime));
        }
        TextView tvPhoneAlertSound = findViewById(R.id.tv_phone_alert_sound);
        int soundType = nut.disconnectRingtone;
        tvPhoneAlertSound.setText(getSoundName(soundType));

        String open_permission_tips = getString(R.string.permission_status_open_tips);
        // The tip string marks its link text with "%1". The text after the first marker becomes
        // the anchor, the marker is removed, and the anchor is located again in the result. For
        // example, "Open %1settings" gives content "Open settings", anchor "settings" and index 5.
        String anchor_text = open_permission_tips.split("%1")[1];
        String content = open_permission_tips.replace("%1", "");
        int index = content.indexOf(anchor_text);
        SpannableString spanString = new SpannableString(content);
        // The same range receives both the highlight color and the clickable span.
        spanString.setSpan(new ForegroundColorSpan(getResColor(R.color.c6)),
                index, index + anchor_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new MyClickableSpan(),
                index, index + anchor_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tvOpenPermissionTips = findViewById(R.id.tv_open_permission_tips);
        tvOpenPermissionTips.setText(spanString);
        tvOpenPermissionTips.setOnClickListener(this);
        // LinkMovementMethod lets the clickable span receive taps inside the TextView.
        tvOpenPermissionTips.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onStart() {
        super.onStart();
        bindBleService();
    }

    @Override
    protected void onStop() {
        unBindBleService();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fl_device_alert_period:
                if (mNut != null) {
                    String[] timeRegion = FormatUtils.parseTimeToReadable(mNut.deviceAlertPeriodStart, mNut.deviceAlertPeriodEnd);
                    // When the parser returns null, the picker receives null for both start and
                    // end.
                    if (timeRegion == null) timeRegion = new String[2];

                    TimePickerDialogFragment timeFragment = TimePickerDialogFragment.newInstance(this,
                            getString(R.string.settings_app_alert_period), timeRegion[0], timeRegion[1], this);
                    timeFragment.show(this, TIME_PICKER_TAG_SET_TIME);
                }
                break;
            case R.id.tv_open_permission_tips:
                showActivity(new Intent(this, PermissionStatusActivity.class));
                break;
            case R.id.fl_device_alert_notice: {
                // Preselects the stored countdown, or 5 when it is zero or negative; the phone row
                // below follows the same rule.
                String preSet = "5";
                if (mNut != null && mNut.bleDeviceAlertTime > 0) {
                    preSet = "" + mNut.bleDeviceAlertTime;
                }
                NumberPickerDialogFragment numberFragment = NumberPickerDialogFragment.newInstance(this, R.string.settings_app_notice_number,
                        preSet, ALERT_VALUES, this);
                numberFragment.show(getSupportFragmentManager(), NUMBER_PICKER_TAG_DEVICE_ALERT);
                break;
            }

            case R.id.fl_phone_alert_notice: {
                String preSet = "5";
                if (mNut != null && mNut.remindTime > 0) {
                    preSet = "" + mNut.remindTime;
                }
                NumberPickerDialogFragment numberFragment = NumberPickerDialogFragment.newInstance(this, R.string.settings_app_notice_number,
                        preSet, ALERT_VALUES, this);
                numberFragment.show(getSupportFragmentManager(), NUMBER_PICKER_TAG_PHONE_ALERT);
                break;
            }

            case R.id.fl_phone_alert_sound:
                // The sound screen receives the current nut, and its choice comes back under
                // REQUEST_CODE_SET_SOUND.
                Intent intent = new Intent(this, SettingAlertSoundActivity.class);
                intent.putExtra("nut", mNut);
                showActivityForResult(intent, REQUEST_CODE_SET_SOUND);
                break;

        }
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        // The dialog tag selects which setting to update; the which argument is not read.
        switch (dialog.getTag()) {
            case NUMBER_PICKER_TAG_PHONE_ALERT:
                String newNumber = ((NumberPickerDialogFragment) dialog).getPickedNumber();
                int pickedNumber = Integer.parseInt(newNumber);
                if (tvPhoneAlertNumber != null) {
                    tvPhoneAlertNumber.setText(String.format("%ss", newNumber));
                }
                if (mNut != null) {
                    mNut.remindTime = pickedNumber;
                    // Countdowns under 5 seconds, which means 1 or 3 from ALERT_VALUES, reset the
                    // ringtone to index 0 and refresh its label before saving.
                    if (pickedNumber < 5) {
                        mNut.disconnectRingtone = 0;
                        ((TextView) findViewById(R.id.tv_phone_alert_sound)).setText(getSoundName(0));
                    }
                    updateNutSettingToDB(mNut);
                }
                break;

            case NUMBER_PICKER_TAG_DEVICE_ALERT:
                String newNumberDevice = ((NumberPickerDialogFragment) dialog).getPickedNumber();
                if (tvDeviceAlertNumber != null) {
                    tvDeviceAlertNumber.setText(String.format("%ss", newNumberDevice));
                }
                if (mNut != null) {
                    int pickedNumberDevice = Integer.parseInt(newNumberDevice);
                    mNut.bleDeviceAlertTime = pickedNumberDevice;
                    // The new countdown is sent to the device first and then saved. If
                    // isBleDeviceAlertTimeEnable is false, the nut still keeps the value but the
                    // retry toast is shown.
                    sendDeviceCmdMsgToService(DeviceCmdFactory.createAlarmTimeCmd(mNut.bleDeviceId, pickedNumberDevice));
                    updateNutSettingToDB(mNut);
                    if (!mNut.isBleDeviceAlertTimeEnable()) {
                        ToastUtils.showWarn(this, R.string.toast_fail_retry);
                    }
                }
                break;

            case TIME_PICKER_TAG_SET_TIME:
                TimePickerDialogFragment timeFragment = (TimePickerDialogFragment) dialog;
                String start = timeFragment.getTimeStart();
                String end = timeFragment.getTimeEnd();

                // Readable times become seconds, with index 0 the start and index 1 the end.
                int[] alertPeriod = FormatUtils.convertReadableTimeToSeconds(start, end);
                if (mNut != null) {
                    mNut.deviceAlertPeriodStart = alertPeriod[0];
                    mNut.deviceAlertPeriodEnd = alertPeriod[1];
                    updateNutSettingToDB(mNut);
                }

                // Broadcast locally on this action after saving; it is sent even when mNut is
                // null.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.alert.period.change"));
                TextView tvDeviceAlertPeriod = findViewById(R.id.tv_device_alert_period_time);
                // The label shows the picked strings joined by "--" rather than being rebuilt from
                // the saved seconds.
                tvDeviceAlertPeriod.setText(start + "--" + end);
                break;
        }
    }

    /**
     * Turning the switch on sets MODE_TRACKER and turning it off sets MODE_FIND, and the settings
     * container follows isAlertMode() of the updated nut. The device alarm is enabled only when
     * tracker mode is switched on and isDeviceAlertEnable allows it; otherwise a disable command
     * is sent. A stats event then records value_on or value_off.
     */
    public void performSwitchMode(boolean isTrackerMode) {
        if (isTrackerMode) {
            mNut.mode = Nut.MODE_TRACKER;
        } else {
            // 打开Alert模式
            mNut.mode = Nut.MODE_FIND;
        }

        updateAlertModeSettingContainer(mNut.isAlertMode());
        updateNutSettingToDB(mNut);

        boolean alarmEnable = isTrackerMode && mNut.isDeviceAlertEnable(this);
        sendDeviceCmdMsgToService(DeviceCmdFactory.createDeviceAlarmCmd(mNut.bleDeviceId, alarmEnable));
        statsDeviceAlertModeEvent(mNut, isTrackerMode ? "value_on" : "value_off");
    }

    /**
     * GONE removes the connection settings from the layout entirely while alert mode is off.
     */
    private void updateAlertModeSettingContainer(boolean isAlertModeOn) {
        // 修改alert模式下，连接设置布局是否随之显示。
        findViewById(R.id.ll_alert_mode_setting_container).setVisibility(isAlertModeOn ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box maps to one 0/1 field or the mode of mNut and is saved; the alert mode and
        // device alert boxes also send a device alarm command.
        switch (buttonView.getId()) {
            case R.id.cb_setting_alert_mode:
                performSwitchMode(isChecked);
                break;
            case R.id.cb_phone_left_behind:
                if (mNut != null) {
                    mNut.leftBehind = isChecked ? 1 : 0;
                    updateNutSettingToDB(mNut);
                }
                break;
            case R.id.cb_device_alert:
                if (mNut != null) {
                    mNut.twoWayAntiLost = isChecked ? 1 : 0;
                    // The device alarm is enabled only when the box is checked and
                    // isDeviceAlertEnable allows it.
                    boolean alarmEnable = isChecked && mNut.isDeviceAlertEnable(this);
                    sendDeviceCmdMsgToService(DeviceCmdFactory.createDeviceAlarmCmd(mNut.bleDeviceId, alarmEnable));
                    updateNutSettingToDB(mNut);
                }
                break;
            case R.id.cb_phone_alert_disconnect:
                if (mNut != null) {
                    mNut.disconnectRemind = isChecked ? 1 : 0;
                    updateNutSettingToDB(mNut);
                }
                break;
            case R.id.cb_phone_alert_repeat:
                if (mNut != null) {
                    mNut.disconnectRepeatRemind = isChecked ? 1 : 0;
                    updateNutSettingToDB(mNut);
                }
                break;
            case R.id.cb_phone_alert_connect:
                if (mNut != null) {
                    mNut.reRemind = isChecked ? 1 : 0;
                    updateNutSettingToDB(mNut);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the sound unchanged.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQUEST_CODE_SET_SOUND) {
            // 更新声音名称
            if (data != null && mNut != null) {
                int soundType = data.getIntExtra("selected_sound", 0);
                // Only mNut and the label change here, and the new sound reaches the caller
                // through onBackPressed.
                mNut.disconnectRingtone = soundType;
                TextView tvPhoneAlertSound = findViewById(R.id.tv_phone_alert_sound);
                tvPhoneAlertSound.setText(getSoundName(soundType));
            }
        }
    }

    private void updateNutSettingToDB(Nut nut) {
        // Marks the nut as changed for syncing before writing it; each saving path on this screen
        // goes through this pair.
        nut.setSyncStateUpdate();
        updateNutToDB(nut);
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result, so the caller gets the edited nut under
        // the same "nut" key.
        Intent intent = getIntent();
        intent.putExtra("nut", mNut);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void statsDeviceAlertModeEvent(Nut nut, String status) {
        Map<String, String> eventMap = new HashMap<>();
        // A missing nut or category is logged as the text "Null", so every event carries all three
        // keys.
        eventMap.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        eventMap.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        eventMap.put("key_alert_mode_status", status);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_alert_mode", eventMap);
    }

    /**
     * Opens the permission status screen when the anchor text of the tip is tapped.
     */
    private class MyClickableSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            // 重置文本的下划线
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // The view's own click listener would open the same screen again for this tap.
            widget.cancelPendingInputEvents();
            Intent intent = new Intent(AlertModeSettingActivity.this, PermissionStatusActivity.class);
            showActivity(intent);
        }
    }
}
