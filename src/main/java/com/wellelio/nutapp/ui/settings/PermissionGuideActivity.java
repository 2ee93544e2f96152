/*
 * Walks the user through a stepwise permission guide: Bluetooth first, then location, then on some
 * builds an app-settings page, closing itself when nothing is left to ask. A single click listener
 * acts on mCurrentStep by requesting a permission, asking to enable Bluetooth or opening a system
 * settings page. The results come back through onActivityResult and onRequestPermissionsResult,
 * which advance mCurrentStep and redraw. updateView picks the page from the cached
 * isBluetoothEnabled and isLocationEnabled flags, which refreshPermissionStatus fills.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.GPSUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

public class PermissionGuideActivity extends BaseActivity {

    /**
     * Holds one of the STEP_ constants. It starts at 0, and the click listener matches nothing
     * until updateView, run from onResume, assigns a real step.
     */
    private int mCurrentStep;
    /**
     * Filled by refreshPermissionStatus from GeneralUtil checks. isLocationEnabled is also forced
     * true on the tracker path of onRequestPermissionsResult.
     */
    private boolean isBluetoothEnabled = false;
    private boolean isLocationEnabled = false;

    /**
     * Codes that are matched again in onActivityResult and onRequestPermissionsResult to route
     * each result.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 100;
    private static final int REQUEST_LOCATION_PERMISSION = 101;
    private static final int REQUEST_LOCATION_SETTINGS = 101;

    /**
     * Step values compared against mCurrentStep in the click listener, updateView and the result
     * callbacks.
     */
    private static final int STEP_PERMISSION_BLUETOOTH = 1;
    private static final int STEP_PERMISSION_LOCATION = 2;
    private static final int STEP_PERMISSION_LOCATION_SETTING = 3;
    private static final int STEP_PERMISSION_FINISH = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission_guide);

        // The flags must be read before onResume calls updateView, because updateView chooses the
        // first page from them.
        refreshPermissionStatus();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws each time the screen returns, for example after a settings page closes. If both
        // flags are true and the step is not STEP_PERMISSION_LOCATION_SETTING, this closes the
        // guide.
        updateView();
    }

    private void initView() {
        Button btnAllow = findViewById(R.id.btn_permission_guide_allow);
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bluetooth checks run in order: permission granted, then service on, then
                // advance. A granted permission with the service off asks to enable Bluetooth. A
                // missing permission asks again or opens settings.
                if (mCurrentStep == STEP_PERMISSION_BLUETOOTH) {
                    if (GeneralUtil.isBluetoothGranted(PermissionGuideActivity.this)) {
                        if (GeneralUtil.isBluetoothEnabled(PermissionGuideActivity.this)) {
                            // The Bluetooth permission is granted and the Bluetooth service is enabled.
                            // Next step: The location authorization step
                            mCurrentStep = STEP_PERMISSION_LOCATION;
                            refreshPermissionStatus();
                            updateView();
                        } else {
                            // The Bluetooth permission is granted and the Bluetooth service is disabled.
                            GeneralUtil.requestEnableBluetooth(PermissionGuideActivity.this, REQUEST_BLUETOOTH_PERMISSION);
                        }
                    } else {
                        // When this returns true, the system permission dialog is shown. Otherwise
                        // the user is sent to the Bluetooth settings page.
                        if (GeneralUtil.shouldShowRequestBluetoothPermission(PermissionGuideActivity.this)) {
                            GeneralUtil.requestGrantBluetooth(PermissionGuideActivity.this, REQUEST_BLUETOOTH_PERMISSION);
                        } else {
                            // The user has clicked on the "ask again" item, or the user has no permission,
                            // or the user has turned off the permission, and needs to start the system permission settings interface
                            GeneralUtil.openBluetoothSetting(PermissionGuideActivity.this);
                        }
                    }
                } else if (mCurrentStep == STEP_PERMISSION_LOCATION) {
                    if (GeneralUtil.isLocationGranted(PermissionGuideActivity.this)) {
                        // If location is granted but the location service is off, location
                        // settings open. onResume then redraws when the user comes back.
                        if (GPSUtils.isEnabled(PermissionGuideActivity.this)) {
                            // The location permission is granted and the location service is enabled.
                            // The location authorization exit step is completed.
                            finishPermissionGuide();
                        } else {
                            GeneralUtil.openLocationSetting(PermissionGuideActivity.this);
                        }
                    } else {
                        if (GeneralUtil.shouldShowRequestLocationPermission(PermissionGuideActivity.this)) {
                            GeneralUtil.requestGrantLocation(PermissionGuideActivity.this, REQUEST_LOCATION_PERMISSION);
                        } else {
                            GeneralUtil.openLocationSetting(PermissionGuideActivity.this);
                        }
                    }
                } else if (mCurrentStep == STEP_PERMISSION_LOCATION_SETTING) {
                    // Passes a request code so that onActivityResult can move to
                    // STEP_PERMISSION_FINISH when settings close.
                    GeneralUtil.openAppSetting(PermissionGuideActivity.this, REQUEST_LOCATION_SETTINGS);
                } else if (mCurrentStep == STEP_PERMISSION_FINISH) {
                    finishPermissionGuide();
                }
            }
        });
    }

    private void updateView() {
        ImageView ivImage = findViewById(R.id.iv_permission_guide_image);
        TextView tvDesc = findViewById(R.id.tv_permission_guide_desc);
        Button btnAllow = findViewById(R.id.btn_permission_guide_allow);
        String locationDesc;
        // Bluetooth takes precedence over location. With both flags false, the Bluetooth page is
        // shown and mCurrentStep becomes 1.
        if (!isBluetoothEnabled) {
            setDefaultTitle(R.string.permission_setting_bluetooth_title);
            ivImage.setImageResource(R.drawable.img_privacy_bluetooth);
            findViewById(R.id.ll_privacy_location_text).setVisibility(View.GONE);
            tvDesc.setText(R.string.permission_status_bluetooth_desc);
            btnAllow.setText(R.string.permission_guide_allow);
            mCurrentStep = STEP_PERMISSION_BLUETOOTH;
        } else if (!isLocationEnabled) {
            setDefaultTitle(R.string.permission_setting_location_title);
            ivImage.setImageResource(R.drawable.img_privacy_location);
            findViewById(R.id.ll_privacy_location_text).setVisibility(View.VISIBLE);
            locationDesc = getString(R.string.permission_status_location_desc);
            // Only the "googleplay" channel gets the extra bullet, so the text reads "desc\n*
            // extra".
            if (GeneralUtil.isUMChannel(this, "googleplay"))
                locationDesc = String.format("%s\n* %s", locationDesc, getString(R.string.permission_status_location_extra));
            tvDesc.setText(locationDesc);
            btnAllow.setText(R.string.permission_guide_allow);
            mCurrentStep = STEP_PERMISSION_LOCATION;
        } else {
            // With both flags true, this page shows only when onRequestPermissionsResult has set
            // step 3. Otherwise nothing is left to ask, and the guide closes.
            if (mCurrentStep == STEP_PERMISSION_LOCATION_SETTING) {
                setDefaultTitle(R.string.permission_setting_location_title);
                ivImage.setImageResource(R.drawable.img_privacy_location);
                findViewById(R.id.ll_privacy_location_text).setVisibility(View.VISIBLE);
                // Adds the "always" bullet, and the button is labelled as setup rather than allow.
                locationDesc = String.format("%s\n* %s", getString(R.string.permission_status_location_desc),
                        getString(R.string.permission_status_location_always));
                if (GeneralUtil.isUMChannel(this, "googleplay"))
                    locationDesc = String.format("%s\n* %s", locationDesc, getString(R.string.permission_status_location_extra));
                tvDesc.setText(locationDesc);
                btnAllow.setText(R.string.permission_guide_setup);
            } else {
                finishPermissionGuide();
            }
        }
    }

    /**
     * Refresh the status of Bluetooth and positioning permissions.
     */
    private void refreshPermissionStatus() {
        isBluetoothEnabled = GeneralUtil.isBluetoothEnabled(this);
        isLocationEnabled = GeneralUtil.isLocationEnabled(this);
    }

    /**
     * Exit activity
     */
    private void finishPermissionGuide() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Advances whatever resultCode the enable request returned, but only while still on the
        // Bluetooth step, so a late result cannot move a later step back.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            if (mCurrentStep == STEP_PERMISSION_BLUETOOTH) {
                // Next step: The location authorization step
                mCurrentStep = STEP_PERMISSION_LOCATION;
                refreshPermissionStatus();
                updateView();
            }
        } else if (requestCode == REQUEST_LOCATION_SETTINGS) {
            // Step 4 then falls through updateView. If both flags are true, the guide finishes. If
            // a flag is false, updateView resets the step to 1 or 2 and shows that page.
            mCurrentStep = STEP_PERMISSION_FINISH;
            updateView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            if (mCurrentStep == STEP_PERMISSION_BLUETOOTH) {
                // Asks GeneralUtil for the current grant state instead of reading grantResults. A
                // denial closes the guide at once.
                if (GeneralUtil.isBluetoothGranted(PermissionGuideActivity.this)) {
                    mCurrentStep = STEP_PERMISSION_LOCATION;
                    refreshPermissionStatus();
                    updateView();
                } else {
                    // The user doesn't check Bluetooth permission,
                    // so he can't use the App normally, and exit directly.
                    finishPermissionGuide();
                }
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // With the tracker feature on and the Android 11 check passing, the location flag is
            // forced true and the step is set to 3, so updateView lands on the app-settings page.
            // Otherwise the guide ends, whatever the grant result was.
            if (TargetUtils.isEnableTrackerFeature() && GeneralUtil.isGreaterOrEqual11()) {
                isLocationEnabled = true;
                mCurrentStep = STEP_PERMISSION_LOCATION_SETTING;
                updateView();
            } else {
                finishPermissionGuide();
            }
        }
    }

    @Override
    protected int provideNavigationIcon() {
        // Supplies the close icon that BaseActivity uses as the navigation icon.
        return R.drawable.ic_actionbar_close_black;
    }
}
