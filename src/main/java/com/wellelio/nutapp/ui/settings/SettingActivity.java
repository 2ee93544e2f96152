/*
 * Runs the app settings screen. It loads the user's alert switches from MyUserManager and wires
 * them to checkboxes whose enabled and checked states depend on each other. Each toggle writes the
 * change back to the shared User object and marks the screen as modified. When the screen stops,
 * one analytics event is logged if anything changed. The bound BLE service is told about
 * smart-alert changes and answers the doctor request through handleMessage. Language and
 * map-source pickers update stored settings and their labels. A language change restarts the app
 * at MainActivity. Test users, or a hidden tap sequence, reveal the debug rows.
 */
package com.wellelio.nutapp.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.MessageConst;
import com.wellelio.nutapp.entity.MultiLanguage;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.mqtt.MQTTTestActivity;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.dtm.DeviceTestModeActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LanguagePickerDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapSourceBLDialog;
import com.wellelio.nutapp.ui.silent.SilentModeListActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.MultiLanguageUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BottomListDialog.BottomListTypeListener {

    /**
     * Kept as a field because onClick has to reset this box to the stored value when the feature
     * is unsupported.
     */
    private CheckBox cbSmartAlert;
    /**
     * Set by every toggle that reaches updateUser. onStop reads it and clears it, so the stats
     * event is sent once per batch of changes.
     */
    private boolean isSettingsModify = false;
    /**
     * Counts taps on the smart alert label. It is only ever incremented, so the count keeps
     * growing while the activity lives.
     */
    private int showDebugLogCount = 0;

    @Override
    public void handleMessage(Message msg) {
        // Service replies can arrive after finish() has been called; starting a new screen then
        // would be pointless.
        if (isFinishing()) return;
        Bundle ble = msg.getData();
        switch (msg.what) {
            // Reply to the request that onClick sends when the doctor row is tapped.
            case MessageConst.MSG_UPLOAD_STATE_DOCTOR:
                User user = MyUserManager.getInstance().getUser();
                String msgResult = ble.getString(MessageConst.KEY_EXTRA_RESULT);
                // Both parts are needed to build the URL, so the reply is dropped silently when
                // there is no user or no result.
                if (user != null && !TextUtils.isEmpty(msgResult)) {
                    Intent webIntent = new Intent(SettingActivity.this, JumpWebViewActivity.class);
                    // The service result and the user's access token fill the two placeholders of
                    // the format string, in that order.
                    webIntent.putExtra("URL",
                            String.format(Config.URL_NEW_CSDOCTOR, msgResult, user.accessToken));
                    showActivity(webIntent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMessenger();
        // 加载布局
        setContentView(R.layout.activity_setting);
        // 设置标题
        setDefaultTitle(R.string.more_list_setting);
        // 初始化View数据
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound in onStart and unbound in onStop, so messages to the service only work while the
        // screen is visible.
        bindBleService();
    }

    @Override
    protected void onStop() {
        unBindBleService();
        // Stats are logged after unbinding, from the values MyUserManager now holds. The flag is
        // reset so that a later stop with no new change logs nothing.
        if (isSettingsModify) {
            statsAppSettingsResult();
            isSettingsModify = false;
        }
        super.onStop();
    }

    /**
     * Turns the user's stored map source into the label shown in the row. With no user, or any
     * value outside the four listed cases, the localized "auto" text is returned.
     */
    private String getUserMapSource() {
        String mapSourceName = getString(R.string.global_auto);
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            switch (user.mapSource) {
                case User.MAP_SOURCE_AMAP:
                    mapSourceName = "AMap";
                    break;
                case User.MAP_SOURCE_GOOGLE:
                    mapSourceName = "Google";
                    break;
                case User.MAP_SOURCE_MAPBOX:
                    mapSourceName = "MapBox";
                    break;
                case User.MAP_SOURCE_HWMAP:
                    mapSourceName = "Huawei Map";
                    break;
            }
        }
        return mapSourceName;
    }

    /**
     * 初始化View数据
     */
    public void initView() {
        // All flags are read once up front, so each checkbox below starts from the same snapshot.
        boolean isSmartAlertOpen = MyUserManager.getInstance().isSmartAlertOpen(); // 智能提醒
        boolean isPhoneAlertSoundOpen = MyUserManager.getInstance().isPhoneAlertSoundOpen(); // 手机声音提醒
        boolean isPhoneAlertVibrationOpen = MyUserManager.getInstance().isPhoneAlertVibrationOpen(); // 手机震动提醒
        boolean isPhoneAlertSilentOpen = MyUserManager.getInstance().isPhoneAlertSilentOpen(); // 静音
        boolean isSupportMemberOpen = MyUserManager.getInstance().isSupportMemberOpen(); // AppSettingsSupportMember
        // 智能提醒
        this.cbSmartAlert = findViewById(R.id.cb_phone_smart_alert);
        // Without the finder feature the box mirrors the saved value and saves on change. With it,
        // only a click listener is attached, and onClick puts the box back and warns.
        if (!TargetUtils.isEnableFinderFeature()) {
            // The checked state is set before the listener is attached, so restoring the saved
            // value does not trigger a save.
            this.cbSmartAlert.setChecked(isSmartAlertOpen);
            this.cbSmartAlert.setOnCheckedChangeListener(this);
        } else {
            // 不支持，点击时恢复状态并提示
            this.cbSmartAlert.setOnClickListener(this);
        }
        // 手机声音提醒
        CheckBox cbPhoneAlertSound = findViewById(R.id.cb_phone_alert_sound);
        cbPhoneAlertSound.setChecked(isPhoneAlertSoundOpen);
        cbPhoneAlertSound.setOnCheckedChangeListener(this);
        // While smart alert is on, sound and vibration are forced on by onCheckedChanged, so the
        // user is not allowed to change them here.
        cbPhoneAlertSound.setEnabled(!isSmartAlertOpen);
        // 手机震动提醒
        CheckBox cbPhoneAlertVibration = findViewById(R.id.cb_phone_alert_vibration);
        cbPhoneAlertVibration.setChecked(isPhoneAlertVibrationOpen);
        cbPhoneAlertVibration.setOnCheckedChangeListener(this);
        cbPhoneAlertVibration.setEnabled(!isSmartAlertOpen);
        // 静音
        CheckBox cbPhoneAlertOnSilent = findViewById(R.id.cb_phone_alert_on_silent);
        cbPhoneAlertOnSilent.setChecked(isPhoneAlertSilentOpen);
        cbPhoneAlertOnSilent.setOnCheckedChangeListener(this);
        // Alerting on silent only makes sense with sound on, so this box is enabled only while
        // sound is enabled.
        cbPhoneAlertOnSilent.setEnabled(isPhoneAlertSoundOpen);
        // App Setting - Support Member
        CheckBox cbAppSettingMember = findViewById(R.id.cb_app_setting_member);
        cbAppSettingMember.setChecked(isSupportMemberOpen);
        cbAppSettingMember.setOnCheckedChangeListener(this);

        // 显示App语言设置
        updateViewLanguage(getCurLanguageName());
        // 地图源设置
        updateViewMapSource(getUserMapSource());

        findViewById(R.id.tv_phone_smart_alert).setOnClickListener(this); // 智能提醒
        findViewById(R.id.tv_app_setting_language).setOnClickListener(this); // 语言设置
        findViewById(R.id.tv_app_setting_repair).setOnClickListener(this); // 修复工具
        findViewById(R.id.tv_app_setting_doctor).setOnClickListener(this); // WelleLio Doctor
        findViewById(R.id.tv_app_setting_map_setting).setOnClickListener(this); // 地图源设置
        findViewById(R.id.tv_app_setting_find_phone).setOnClickListener(this); // Setting tab - shortcut
        findViewById(R.id.tv_app_setting_alert_mode).setOnClickListener(this); // Setting tab - shortcut
        findViewById(R.id.tv_app_setting_phone_alert).setOnClickListener(this); // Setting tab - shortcut
        findViewById(R.id.tv_app_setting_device_alert).setOnClickListener(this); // Setting tab - shortcut


        // The air-card build hides the whole smart alert block: header, label, checkbox and tips.
        findViewById(R.id.tv_app_setting_phone_alert_header).setVisibility(TargetUtils.isEnableAirCardFeature() ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_phone_smart_alert).setVisibility(TargetUtils.isEnableAirCardFeature() ? View.GONE : View.VISIBLE);
        findViewById(R.id.cb_phone_smart_alert).setVisibility(TargetUtils.isEnableAirCardFeature() ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_phone_smart_alert_tips).setVisibility(TargetUtils.isEnableAirCardFeature() ? View.GONE : View.VISIBLE);

        // A single visibility value hides every phone-alert, shortcut and member row when the
        // finder feature is on.
        final int visibility = TargetUtils.isEnableFinderFeature() ? View.GONE : View.VISIBLE;
        findViewById(R.id.tv_phone_alert_sound).setVisibility(visibility); // 手机声音提醒
        findViewById(R.id.cb_phone_alert_sound).setVisibility(visibility); // 手机声音提醒
        findViewById(R.id.tv_phone_alert_vibration).setVisibility(visibility); // 手机震动提醒
        findViewById(R.id.cb_phone_alert_vibration).setVisibility(visibility); // 手机震动提醒
        findViewById(R.id.tv_phone_alert_on_silent).setVisibility(visibility); // 静音
        findViewById(R.id.cb_phone_alert_on_silent).setVisibility(visibility); // 静音
        findViewById(R.id.tv_disconnect_alert_on_silent_desc).setVisibility(visibility);
        // Setting tab - shortcut
        findViewById(R.id.tv_app_setting_shortcut_header).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_find_phone).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_alert_mode).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_phone_alert).setVisibility(visibility);
        findViewById(R.id.tv_app_setting_device_alert).setVisibility(visibility);
        // App Setting - SupportMember
        findViewById(R.id.tv_app_setting_member).setVisibility(visibility); // AppSettingsSupportMember
        findViewById(R.id.cb_app_setting_member).setVisibility(visibility); // AppSettingsSupportMember
        // WelleLio Doctor
        findViewById(R.id.tv_app_setting_doctor).setVisibility(TargetUtils.isShowOfficialApp() ? View.VISIBLE : View.GONE);

        // 测试用户， 显示调试日志
        if (MyUserManager.getInstance().isTestUser()) {
            showDebugLogActivity();
        }
    }

    /**
     * Attaches click listeners to the debug and test rows and makes them visible. Calling it more
     * than once just sets the same state again.
     */
    private void showDebugLogActivity() {
        findViewById(R.id.tv_device_test_mode).setOnClickListener(this); // 设备测试模式
        findViewById(R.id.tv_app_log).setOnClickListener(this);
        findViewById(R.id.tv_location_log).setOnClickListener(this);
        findViewById(R.id.tv_ble_log).setOnClickListener(this);
        findViewById(R.id.tv_mqtt_test_tool).setOnClickListener(this); // 测试工具
        findViewById(R.id.tv_geofence_test_tool).setOnClickListener(this); // 测试工具
        findViewById(R.id.tv_app_config).setOnClickListener(this);

        findViewById(R.id.tv_device_test_mode).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_app_log).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_location_log).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_ble_log).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_mqtt_test_tool).setVisibility(View.VISIBLE); // 测试工具
        findViewById(R.id.tv_geofence_test_tool).setVisibility(View.VISIBLE); // 测试工具
        findViewById(R.id.tv_app_config).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_app_setting_repair: // 修复工具
                showActivity(new Intent(this, RepairActivity.class));
                break;
            case R.id.tv_app_setting_doctor: { // WelleLio Doctor
                // The request goes to the bound service. The URL is opened later in handleMessage,
                // once the reply arrives.
                if (checkUserTokenValid()) {
                    sendMsgToService(MessageConst.MSG_UPLOAD_STATE_DOCTOR);
                }
            }
            break;
            case R.id.tv_phone_smart_alert: { // 智能提醒
                // Each tap raises the counter first, and GeneralUtil decides from the new count
                // whether to reveal the debug rows.
                if (GeneralUtil.clickShowHideFeature(++this.showDebugLogCount)) {
                    showDebugLogActivity();
                }
            }
            break;
            case R.id.cb_phone_smart_alert:
                // This case is reached only in the finder mode, where no change listener is
                // attached. Resetting the box here therefore saves nothing and simply undoes the
                // tap.
                cbSmartAlert.setChecked(MyUserManager.getInstance().isSmartAlertOpen());
                ToastUtils.showWarn(this, R.string.error_version_does_not_support);
                break;
            case R.id.tv_app_setting_map_setting: // 地图源设置
                if (checkUserTokenValid()) {
                    // The dialog reports the choice back through onTypeResult, because this
                    // activity is registered as its listener.
                    MapSourceBLDialog.newInstance().setOnTypeSelectedListener(this).show(getSupportFragmentManager());
                }
                break;
            case R.id.tv_app_log: // WelleLio Logs
                // The three log rows open the same viewer and differ only in the title and the log
                // file name they pass.
                Intent appIntent = new Intent(this, LogActivity.class);
                appIntent.putExtra("title", getString(R.string.main_drawer_app_log));
                appIntent.putExtra("fileName", "app_status_record");
                showActivity(appIntent);
                break;
            case R.id.tv_location_log: // WelleLio Logs
                Intent locationIntent = new Intent(this, LogActivity.class);
                locationIntent.putExtra("title", getString(R.string.main_drawer_location_log));
                locationIntent.putExtra("fileName", "location_update_record");
                showActivity(locationIntent);
                break;
            case R.id.tv_ble_log: // WelleLio Logs
                Intent bleIntent = new Intent(this, LogActivity.class);
                bleIntent.putExtra("title", getString(R.string.main_drawer_ble_log));
                bleIntent.putExtra("fileName", "ble_service_record");
                showActivity(bleIntent);
                break;
            case R.id.tv_app_setting_find_phone: { // Setting tab - shortcut
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_find_phone));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_find_phone_desc));
                // Each shortcut row opens the same activity with its own shortcut_type (10, 11, 13
                // or 12). How that number is read is up to ShortcutSettingActivity.
                intent.putExtra("shortcut_type", 10);
                showActivity(intent);
                break;
            }
            case R.id.tv_app_setting_alert_mode: { // Setting tab - shortcut
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_tab_text_mode_tracker));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_alert_mode_desc));
                intent.putExtra("shortcut_type", 11);
                showActivity(intent);
                break;
            }
            case R.id.tv_app_setting_device_alert: { // Setting tab - shortcut
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_device_alert));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_device_alert_desc));
                intent.putExtra("shortcut_type", 13);
                showActivity(intent);
                break;
            }
            case R.id.tv_app_setting_phone_alert: { // Setting tab - shortcut
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.settings_phone_alert));
                intent.putExtra("header_desc", getString(R.string.app_setting_shortcut_phone_alert_desc));
                intent.putExtra("shortcut_type", 12);
                showActivity(intent);
                break;
            }
            case R.id.tv_app_setting_language:
                // Read before the dialog opens, so the callback can compare the picked name with
                // the name shown at that time.
                String curLanguage = getCurLanguageName();
                LanguagePickerDialogFragment.newInstance(this, curLanguage, (fragment, which) -> {
                    String newLanguage = ((LanguagePickerDialogFragment) fragment).getPickerContent();
                    // Picking the current language again does nothing at all, so the app is not
                    // restarted.
                    if (!curLanguage.equals(newLanguage)) {
                        MultiLanguage language = getLanguageWithName(newLanguage);
                        if (null != language) {
                            changeLanguage(language);
                        }
                        // The label is refreshed even when no language matched the name.
                        // changeLanguage has already asked for the restart by this point.
                        updateViewLanguage(newLanguage);
                    }
                }).show(this);
                break;
            case R.id.tv_mqtt_test_tool: // 测试工具
                showActivity(new Intent(this, MQTTTestActivity.class));
                break;
            case R.id.tv_device_test_mode: // 设备测试模式
                showActivity(new Intent(this, DeviceTestModeActivity.class));
                break;
            case R.id.tv_geofence_test_tool:
                showActivity(new Intent(this, SilentModeListActivity.class));
                break;
            case R.id.tv_app_config:
                showActivity(new Intent(this, AppConfigActivity.class));
                break;
            default:
                break;
        }
    }

    /***
     * 开关状态变化，保存设置
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every case reads the shared User and changes the fields first. Only then does it call
        // updateUser, so the saved user reflects all the changes made together.
        switch (buttonView.getId()) {
            case R.id.cb_phone_smart_alert: { // 智能提醒
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    this.isSettingsModify = true;
                    user.smartAlertOpen = isChecked ? 1 : 0;
                    // Turning smart alert on forces sound and vibration on. Calling setChecked on
                    // those boxes fires this listener again, so the sound case also runs, saves,
                    // and enables the silent box.
                    if (isChecked) {
                        user.phoneAlertSoundOpen = 1;
                        user.phoneAlertVibrationOpen = 1;
                        ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                        ((CheckBox) findViewById(R.id.cb_phone_alert_vibration)).setChecked(true);
                    }
                    // Sound and vibration stay locked while smart alert is on and are unlocked
                    // when it turns off. Their checked state is left as it is.
                    findViewById(R.id.cb_phone_alert_sound).setEnabled(!isChecked);
                    findViewById(R.id.cb_phone_alert_vibration).setEnabled(!isChecked);
                    MyUserManager.getInstance().updateUser(user);
                    // 通知服务更新智能提醒状态
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(MessageConst.KEY_EXTRA_STATE, isChecked);
                    // The service is told the new state so it can apply smart alert right away.
                    sendMsgToService(MessageConst.MSG_UPDATE_SMART_ALERT_SETTING, bundle);
                } else {
                    // With no user nothing is saved, and the box keeps whatever state the user
                    // gave it.
                    checkUserTokenValid();
                }
            }
            break;
            case R.id.cb_phone_alert_sound: { // 手机声音提醒
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    this.isSettingsModify = true;
                    user.phoneAlertSoundOpen = isChecked ? 1 : 0;
                    // When sound is turned off and vibration is also off, vibration is switched
                    // back on, so the phone never ends up with both off. Example: sound off,
                    // vibration off gives vibration on.
                    if (!isChecked) {
                        if (!MyUserManager.getInstance().isPhoneAlertVibrationOpen()) {
                            user.phoneAlertVibrationOpen = 1;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_vibration)).setChecked(true);
                        }
                        // Silent-mode alerting depends on sound, so turning sound off also clears
                        // the silent flag and unchecks that box.
                        if (MyUserManager.getInstance().isPhoneAlertSilentOpen()) {
                            user.phoneAlertOnSilentOpen = 0;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_on_silent)).setChecked(false);
                        }
                    }
                    // Keeps the rule from initView: the silent box is enabled only while sound is
                    // on.
                    findViewById(R.id.cb_phone_alert_on_silent).setEnabled(isChecked);
                    MyUserManager.getInstance().updateUser(user);
                } else {
                    checkUserTokenValid();
                }
            }
            break;
            case R.id.cb_phone_alert_vibration: { // 手机震动提醒
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    this.isSettingsModify = true;
                    user.phoneAlertVibrationOpen = isChecked ? 1 : 0;
                    if (!isChecked) {
                        // The same rule applies from this side: turning vibration off while sound
                        // is off turns sound back on.
                        if (!MyUserManager.getInstance().isPhoneAlertSoundOpen()) {
                            user.phoneAlertSoundOpen = 1;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                        }
                    }
                    MyUserManager.getInstance().updateUser(user);
                } else {
                    checkUserTokenValid();
                }
            }
            break;
            case R.id.cb_phone_alert_on_silent: { // 静音
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    this.isSettingsModify = true;
                    user.phoneAlertOnSilentOpen = isChecked ? 1 : 0;
                    if (isChecked) {
                        // Asking for alerts on silent while sound is off turns sound on. That
                        // setChecked runs the sound case, which enables the silent box.
                        if (!MyUserManager.getInstance().isPhoneAlertSoundOpen()) {
                            user.phoneAlertSoundOpen = 1;
                            ((CheckBox) findViewById(R.id.cb_phone_alert_sound)).setChecked(true);
                        }
                    }
                    MyUserManager.getInstance().updateUser(user);
                } else {
                    checkUserTokenValid();
                }
            }
            break;
            case R.id.cb_app_setting_member: { // AppSettingsSupportMember
                User user = MyUserManager.getInstance().getUser();
                if (null != user) {
                    this.isSettingsModify = true;
                    user.supportMemberOpen = isChecked ? 1 : 0;
                    if (isChecked) {
                        // Only turning the member option on resets this preference. Turning it off
                        // leaves the preference untouched.
                        PrefUtils.saveShowedEnableMember(this, false);
                    }
                    MyUserManager.getInstance().updateUser(user);
                } else {
                    checkUserTokenValid();
                }
            }
            break;
        }
    }

    /**
     * 地图源设置类型
     *
     * @param type type
     * @param b    b
     */
    @Override
    public void onTypeResult(String type, Bundle b) {
        // Handles the map-source dialog result. The user field is changed and stored with setUser,
        // not with updateUser as the checkbox handlers do.
        User user = MyUserManager.getInstance().getUser();
        switch (type) {
            case "map_source_1": // 自动
                if (user != null) {
                    user.mapSource = User.MAP_SOURCE_DEFAULT;
                    MyUserManager.getInstance().setUser(user);
                }
                break;
            case "map_source_2": // 高德地图
                if (user != null) {
                    user.mapSource = User.MAP_SOURCE_AMAP;
                    MyUserManager.getInstance().setUser(user);
                }
                break;
            case "map_source_3": // Google地图
                if (user != null) {
                    user.mapSource = User.MAP_SOURCE_GOOGLE;
                    MyUserManager.getInstance().setUser(user);
                }
                break;
            case "map_source_4": // Mapbox
                if (user != null) {
                    user.mapSource = User.MAP_SOURCE_MAPBOX;
                    MyUserManager.getInstance().setUser(user);
                }
                break;
            case "map_source_5": // 华为地图
                if (user != null) {
                    user.mapSource = User.MAP_SOURCE_HWMAP;
                    MyUserManager.getInstance().setUser(user);
                }
                break;
        }
        // 地图源设置
        updateViewMapSource(getUserMapSource());
    }

    /**
     * Matches the saved language and country together against the supported list. If nothing
     * matches both, the "auto" text is returned, which the language dialog also receives as its
     * current value.
     */
    public String getCurLanguageName() {
        String language = PrefUtils.getAppLanguage(this);
        String country = PrefUtils.getAppCountry(this);
        for (MultiLanguage supportedLanguage : MultiLanguage.values()) {
            if (supportedLanguage.getLanguage().equals(language) && supportedLanguage.getCountry().equals(country)) {
                return supportedLanguage.getName();
            }
        }
        return getString(R.string.global_auto);
    }

    private MultiLanguage getLanguageWithName(String name) {
        // Starts from FOLLOW_SYSTEM, so an empty name or a name with no match means "follow the
        // system". If several entries share a name, the last one in the list is kept.
        MultiLanguage newLanguage = MultiLanguage.FOLLOW_SYSTEM;
        if (!TextUtils.isEmpty(name)) {
            for (MultiLanguage supportedLanguage : MultiLanguage.values()) {
                if (supportedLanguage.getName().equals(name)) {
                    newLanguage = supportedLanguage;
                }
            }
        }
        return newLanguage;
    }

    private void changeLanguage(MultiLanguage newLanguage) {
        // For follow-system, the first system locale is applied now when one exists, and empty
        // language and country values are stored instead of that locale.
        if (newLanguage.equals(MultiLanguage.FOLLOW_SYSTEM)) {
            // 跟随系统
            LocaleListCompat localeList = MultiLanguageUtils.getSystemLanguage();
            if (null != localeList && !localeList.isEmpty()) {
                MultiLanguageUtils.changeLanguage(this, localeList.get(0).getLanguage(), localeList.get(0).getCountry());
            }
            // 保存语言到本地
            MultiLanguageUtils.saveLanguageSetting(this, "", "");
        } else {
            // 修改app语言
            MultiLanguageUtils.changeLanguage(this, newLanguage.getLanguage(), newLanguage.getCountry());
            // 保存语言到本地
            MultiLanguageUtils.saveLanguageSetting(this, newLanguage.getLanguage(), newLanguage.getCountry());
        }
        // 重启app
        restartApp(this, MainActivity.class);
    }


    /**
     * 重启APP
     *
     * @param activity 当前Activity
     */
    public static void restartApp(Activity activity, Class<?> clazz) {
        // Static so that other screens can restart into any activity class.
        Intent intent = new Intent(activity, clazz);
        // 清空当前任务栈后启动
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * 更新界面语言数据
     *
     * @param language language
     */
    private void updateViewLanguage(String language) {
        // Null-checked so it can be called safely even if the layout has no such view.
        TextView viewLanguage = findViewById(R.id.tv_app_setting_language_text);
        if (viewLanguage != null) {
            viewLanguage.setText(language);
        }
    }

    /**
     * 更新地图数据
     *
     * @param mapSource mapSource
     */
    private void updateViewMapSource(String mapSource) {
        TextView viewMapSourceText = findViewById(R.id.tv_app_setting_map_setting_text);
        if (viewMapSourceText != null) {
            viewMapSourceText.setText(mapSource);
        }
    }


    /**
     * 统计 - APP Settings Results
     */
    private void statsAppSettingsResult() {
        // Logs four on/off values as one event, and only for a logged-in user. Otherwise the
        // pending changes are dropped without logging, and onStop still clears the flag.
        if (MyUserManager.getInstance().isLogin()) {
            // param
            Map<String, String> params = new HashMap<>(4);
            params.put("key_app_setting_smart_alert", MyUserManager.getInstance().isSmartAlertOpen() ? "value_on" : "value_off");
            params.put("key_app_setting_alert_sound", MyUserManager.getInstance().isPhoneAlertSoundOpen() ? "value_on" : "value_off");
            params.put("key_app_setting_alert_vibration", MyUserManager.getInstance().isPhoneAlertVibrationOpen() ? "value_on" : "value_off");
            params.put("key_app_setting_alert_silent", MyUserManager.getInstance().isPhoneAlertSilentOpen() ? "value_on" : "value_off");
            // stats
            NutTrackerApplication.getInstance().getStatsApi().logEvent("event_app_settings", params);
        }
    }
}
