/*
 * Shows a checklist of device states the app relies on, such as network, Bluetooth, location and
 * exemption from battery optimization, with on and off icons, plus rows for notifications, power
 * mode and background running. initView sets the first state and which rows are shown, depending
 * on OS version and feature flags. updatePermissionStatus re-reads the four checkable states on
 * each onResume and after permission or settings results, so the rows follow changes the user made
 * elsewhere. Taps route through onClick by view id to a permission request, a system settings
 * screen or a PermissionHelpActivity guide.
 */
package com.wellelio.nutapp.ui.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.GPSUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

public class PermissionStatusActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission_status);
        setDefaultTitle(R.string.permission_status_title);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs after onCreate and again when the user returns from a settings screen, so
        // the rows are refreshed on return.
        updatePermissionStatus();
    }

    private void initView() {
        TextView headerDesc = findViewById(R.id.tv_permission_status_header_desc);
        String appPermissionDesc = getString(R.string.permission_status_header_desc);
        String settingsTabTextModeTracker = getString(R.string.settings_tab_text_mode_tracker);
        String settingFindPhone = getString(R.string.settings_find_phone);
        String titleLocationRecord = getString(R.string.title_location_record);
        // With the finder feature, the tracker line is left out of the header list; the result is
        // the description followed by the lines " - find phone" and " - location record".
        if (TargetUtils.isEnableFinderFeature()) {
            headerDesc.setText(String.format("%s\n - %s\n - %s", appPermissionDesc, settingFindPhone, titleLocationRecord));
        } else {
            headerDesc.setText(String.format("%s\n - %s\n - %s\n - %s", appPermissionDesc, settingsTabTextModeTracker, settingFindPhone, titleLocationRecord));
        }

        if (GeneralUtil.isConnected(this)) {
            findViewById(R.id.tv_permission_status_network_tips).setVisibility(View.GONE);
            findViewById(R.id.tv_permission_status_network_desc).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.iv_permission_status_network)).setImageResource(R.drawable.ic_list_authority_on);
        } else {
            // Network, Bluetooth and whitelist rows get a click listener only while the state is
            // off. updatePermissionStatus sets or clears it along with icons and texts.
            findViewById(R.id.fl_permission_status_network).setOnClickListener(this);
            findViewById(R.id.tv_permission_status_network_tips).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_permission_status_network_desc).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.iv_permission_status_network)).setImageResource(R.drawable.ic_list_authority_off);
        }

        if (GeneralUtil.isBluetoothEnabled(this)) {
            findViewById(R.id.tv_permission_status_bluetooth_tips).setVisibility(View.GONE);
            findViewById(R.id.tv_permission_status_bluetooth_desc).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.iv_permission_status_bluetooth)).setImageResource(R.drawable.ic_list_authority_on);
        } else {
            findViewById(R.id.fl_permission_status_bluetooth).setOnClickListener(this);
            findViewById(R.id.tv_permission_status_bluetooth_tips).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_permission_status_bluetooth_desc).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.iv_permission_status_bluetooth)).setImageResource(R.drawable.ic_list_authority_off);
        }

        if (GeneralUtil.isLocationEnabled(this)) {
            ((ImageView)findViewById(R.id.iv_permission_status_location)).setImageResource(R.drawable.ic_list_authority_on);
        } else {
            ((ImageView)findViewById(R.id.iv_permission_status_location)).setImageResource(R.drawable.ic_list_authority_off);
        }
        // The location row is clickable in every state, unlike the other checked rows, because
        // verifyLocationPermission also has an action when everything is already on: opening the
        // app's settings.
        findViewById(R.id.fl_permission_status_location).setOnClickListener(this);

        // PowerManager.isIgnoringBatteryOptimizations exists from API 23, so the whitelist row is
        // shown and checked only from 6.0 on.
        if (GeneralUtil.isGreaterOrEqual6_0()) {
            findViewById(R.id.fl_permission_status_whitelist).setVisibility(View.VISIBLE);
            if (isEnabledWhitelist()) {
                findViewById(R.id.tv_permission_status_whitelist_tips).setVisibility(View.GONE);
                findViewById(R.id.tv_permission_status_whitelist_desc).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.iv_permission_status_whitelist)).setImageResource(R.drawable.ic_list_authority_on);
            } else {
                findViewById(R.id.fl_permission_status_whitelist).setOnClickListener(this);
                findViewById(R.id.tv_permission_status_whitelist_tips).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_permission_status_whitelist_desc).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.iv_permission_status_whitelist)).setImageResource(R.drawable.ic_list_authority_off);
            }
        } else {
            findViewById(R.id.fl_permission_status_whitelist).setVisibility(View.GONE);
        }

        findViewById(R.id.fl_permission_status_notification).setOnClickListener(this);
        findViewById(R.id.fl_permission_status_power_mode).setOnClickListener(this);
        // The background row has no check of its own, so its icon is always the off one. It is
        // hidden under the finder feature.
        if (TargetUtils.isEnableFinderFeature()) {
            findViewById(R.id.fl_permission_status_background).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fl_permission_status_background).setOnClickListener(this);
            ((ImageView)findViewById(R.id.iv_permission_status_background)).setImageResource(R.drawable.ic_list_authority_off);
        }

        // Must stay after the 6.0 block, since that block may have made the whitelist row visible.
        // The AirCard feature hides it and the notification and power-mode rows in every case.
        if (TargetUtils.isEnableAirCardFeature()) {
            findViewById(R.id.fl_permission_status_whitelist).setVisibility(View.GONE);
            findViewById(R.id.fl_permission_status_notification).setVisibility(View.GONE);
            findViewById(R.id.fl_permission_status_power_mode).setVisibility(View.GONE);
        }
    }

    /**
     * Touches only the network, Bluetooth, location and whitelist rows, and never row visibility,
     * so the feature-based hiding from initView stays in place.
     */
    private void updatePermissionStatus() {
        boolean isConnected = GeneralUtil.isConnected(this);
        findViewById(R.id.fl_permission_status_network).setOnClickListener(isConnected ? null : this);
        findViewById(R.id.tv_permission_status_network_tips).setVisibility(isConnected ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_permission_status_network_desc).setVisibility(isConnected ? View.GONE : View.VISIBLE);
        ((ImageView)findViewById(R.id.iv_permission_status_network)).setImageResource(isConnected ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);

        boolean bluetoothEnabled = GeneralUtil.isBluetoothEnabled(this);
        findViewById(R.id.fl_permission_status_bluetooth).setOnClickListener(bluetoothEnabled ? null : this);
        findViewById(R.id.tv_permission_status_bluetooth_tips).setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_permission_status_bluetooth_desc).setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
        ((ImageView)findViewById(R.id.iv_permission_status_bluetooth)).setImageResource(bluetoothEnabled ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);

        boolean locationEnabled = GeneralUtil.isLocationEnabled(this);
        ((ImageView)findViewById(R.id.iv_permission_status_location)).setImageResource(locationEnabled ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);

        // Uses the same version guard as initView, so the whitelist row is left alone below 6.0,
        // where it is hidden.
        if (GeneralUtil.isGreaterOrEqual6_0()) {
            boolean enabledWhitelist = isEnabledWhitelist();
            findViewById(R.id.fl_permission_status_whitelist).setOnClickListener(enabledWhitelist ? null : this);
            findViewById(R.id.tv_permission_status_whitelist_tips).setVisibility(enabledWhitelist ? View.GONE : View.VISIBLE);
            findViewById(R.id.tv_permission_status_whitelist_desc).setVisibility(enabledWhitelist ? View.GONE : View.VISIBLE);
            ((ImageView)findViewById(R.id.iv_permission_status_whitelist)).setImageResource(enabledWhitelist ? R.drawable.ic_list_authority_on : R.drawable.ic_list_authority_off);
        }
    }

    /**
     * Used both for the enable-Bluetooth request and for the Bluetooth permission request.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 100;
    /**
     * Granted and already enabled does nothing. Without the permission it is requested first, as
     * in the permission guide; the enable request reports through onActivityResult, and onResume
     * refreshes the rows after either.
     */
    private void verifyBluetoothPermission() {
        if (GeneralUtil.isBluetoothGranted(this)) {
            if (!GeneralUtil.isBluetoothEnabled(this)) {
                GeneralUtil.requestEnableBluetooth(this, REQUEST_CODE_ENABLE_BLUETOOTH);
            }
        } else {
            if (GeneralUtil.shouldShowRequestBluetoothPermission(this)) {
                GeneralUtil.requestGrantBluetooth(this, REQUEST_CODE_ENABLE_BLUETOOTH);
            } else {
                GeneralUtil.openBluetoothSetting(this);
            }
        }
    }

    private static final int REQUEST_CODE_LOCATION_SETTING = 102;
    /**
     * Four outcomes. Granted with GPS off opens the enable dialog under code 102, whose result
     * refreshes the rows. Granted with GPS on opens the app's settings page. Not granted with a
     * rationale due requests the permission under code 101. Not granted otherwise opens the
     * location settings.
     */
    private void verifyLocationPermission() {
        if (GeneralUtil.isLocationGranted(this)) {
            if (!GPSUtils.isEnabled(this)) {
                requestEnableLocationDialog(REQUEST_CODE_LOCATION_SETTING);
            } else {
                GeneralUtil.openAppSetting(this);
            }
        } else {
            if (GeneralUtil.shouldShowRequestLocationPermission(this)) {
                GeneralUtil.requestGrantLocation(this, REQUEST_LOCATION_PERMISSION);
            } else {
                GeneralUtil.openLocationSetting(this);
            }
        }
    }

    @SuppressLint("BatteryLife")
    // Background Whitelist Permission
    private boolean isEnabledWhitelist() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The notification and background rows open a guide only when isShowOfficialApp is true;
        // otherwise a tap on them does nothing.
        switch (view.getId()) {
            case R.id.fl_permission_status_bluetooth:
                verifyBluetoothPermission();
                break;
            case R.id.fl_permission_status_location:
                verifyLocationPermission();
                break;
            case R.id.fl_permission_status_network:
                GeneralUtil.openPhoneSettings(this);
                break;
            case R.id.fl_permission_status_whitelist:
                GeneralUtil.requestIgnoreBatteryOptimization(this);
                break;
            case R.id.fl_permission_status_notification:
                if (TargetUtils.isShowOfficialApp()) {
                    String appNotificationUrl;
                    // The device language chooses the Chinese or English guide JSON. That URL
                    // becomes the permission_url extra, which PermissionHelpActivity fetches and
                    // parses.
                    if (GeneralUtil.isChinese(this)) {
                        appNotificationUrl = "https://apps.vendor.example/help-center/permission/app-notification-android-cn.json";
                    } else {
                        appNotificationUrl = "https://apps.vendor.example/help-center/permission/app-notification-android-en.json";
                    }
                    gotoPermissionHelpActivity(getString(R.string.permission_status_notification), appNotificationUrl);
                }
                break;
            case R.id.fl_permission_status_power_mode:
                GeneralUtil.openPhoneSettings(this);
                break;
            case R.id.fl_permission_status_background:
                if (TargetUtils.isShowOfficialApp()) {
                    String appBackgroundRunUrl;
                    if (GeneralUtil.isChinese(this)) {
                        appBackgroundRunUrl = "https://apps.vendor.example/help-center/permission/app-background-run-android-cn.json";
                    } else {
                        appBackgroundRunUrl = "https://apps.vendor.example/help-center/permission/app-background-run-android-en.json";
                    }
                    gotoPermissionHelpActivity(getString(R.string.permission_status_background), appBackgroundRunUrl);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not read, so the rows are refreshed whether the user accepted or
        // cancelled.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_SETTING:
                updatePermissionStatus();
                break;
            case REQUEST_CODE_ENABLE_BLUETOOTH:
                updatePermissionStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 101 differs from 100 and 102, so each result reaches its own case. Only this code is handled
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION       = 101;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // If verifyGrantResults reports failure, the app's settings page opens, where the
                // permission can be granted by hand.
                if(GeneralUtil.verifyGrantResults(grantResults)){
                    updatePermissionStatus();
                } else {
                    GeneralUtil.openAppSetting(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The extra keys title_name and permission_url must match those read in
     * PermissionHelpActivity.onCreate, or the guide opens empty.
     */
    private void gotoPermissionHelpActivity(String title, String permissionUrl) {
        Intent intent = new Intent(this, PermissionHelpActivity.class);
        intent.putExtra("title_name", title);
        intent.putExtra("permission_url", permissionUrl);
        showActivity(intent);
    }
}
