/*
 * Shows one alert dialog about a Nut, chosen by the integer "type" extra and filled from the
 * parcelable "nut" extra, and closes itself when that dialog goes away. onCreate checks both
 * extras and sends each type to one of the show methods. Each show method builds a
 * BaseDialogFragment.Builder with a circular-image content layout and one or two buttons. It wraps
 * the builder in a NutImageDialogFragment, using a message formatted with the Nut's name, and
 * shows it tagged with the Nut's bleDeviceId. Every dialog registers this activity as its dismiss
 * listener, so closing the dialog finishes the activity. Some buttons first send a local broadcast
 * to stop the alert sound, then open another screen with the same Nut as its "nut" extra.
 */
package com.wellelio.nutapp.ui.common;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.device.AlertModeSettingActivity;
import com.wellelio.nutapp.ui.device.FindPhoneActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.NutImageDialogFragment;
import com.wellelio.nutapp.util.GuidePrefUtils;
import com.wellelio.nutapp.util.TargetUtils;

// 作处理，用来处理Nut状态变化的dialog
public class DialogContainerActivity extends BaseActivity implements BaseDialogFragment.MyDialogInterface.OnDialogDismissListener {

    /**
     * Values for the "type" extra, numbered 1 to 9. Zero is left free because getIntExtra returns
     * 0 when the extra is missing, and onCreate treats that as having nothing to show.
     */
    public static final int TYPE_CONNECTED = 1;//重连
    public static final int TYPE_DISCONNECTED = 2;//即将断开连接
    public static final int TYPE_BEYOND = 3;//即将飞走
    public static final int TYPE_FOUND = 4;//已找回
    public static final int TYPE_POWER_LOW = 5;//低电量
    public static final int TYPE_PHONE_ALERT = 6;//手机铃声报警
    public static final int TYPE_REGION_DISCONN = 7;//即将断开连接(下岛触发)
    public static final int TYPE_OTHERS_FOUND = 8;//别人找到你的Nut
    public static final int TYPE_SMART_DISCONNECTED = 9;//智能断开连接告警

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the sender put no "type" extra, so a missing type and an explicit 0
        // are handled the same way.
        int type = getIntent().getIntExtra("type", 0);
        Nut nut = getIntent().getParcelableExtra("nut");
        // Both extras are required. Returning right after finish() stops the switch below from
        // reaching a show method, which would read nut.name on a null Nut.
        if (type == 0 || null == nut) {
            finish();
            return;
        }

        // A type from 1 to 9 shows exactly one dialog. Any other non-zero value falls to default,
        // so no dialog appears and the onDismiss that would call finish() is never triggered by
        // this code.
        switch (type) {
            case TYPE_CONNECTED:
                showNutReconnectDialog(nut);
                break;
            // Smart and ordinary disconnects share one dialog and one message. Only
            // TYPE_REGION_DISCONN passes true to switch to the region message.
            case TYPE_SMART_DISCONNECTED:
            case TYPE_DISCONNECTED:
                showNutDisconnectedDialog(nut, false);
                break;
            case TYPE_BEYOND:
                showOutOfRangeDialog(nut);
                break;
            case TYPE_FOUND:
                showNutFoundDialog(nut);
                break;
            case TYPE_POWER_LOW:
                showLowPowerDialog(nut);
                break;
            case TYPE_PHONE_ALERT:
                showFindPhoneDialog(nut);
                break;
            case TYPE_REGION_DISCONN:
                showNutDisconnectedDialog(nut, true);
                break;
            case TYPE_OTHERS_FOUND:
                showNutOthersFoundDialog(nut);
                break;
            default:
                break;
        }
    }

    // 重连dialog
    protected void showNutReconnectDialog(final Nut nut) {
        // The string resource is formatted with the Nut's name as its argument. Every show method
        // below builds its message the same way.
        String message = getString(R.string.nut_state_reconnect, nut.name);
        final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(R.string.dtitle_reconnect);
        builder.setContentView(R.layout.dialog_content_circleimage);
        // Registering this activity as the dismiss listener is what ends it. Without it the
        // transparent container would stay open after the dialog closes.
        builder.setOnDismissListener(this);
        // Tapping outside the dialog does nothing, while Back (setCancelable(true)) still closes
        // it, and either way of closing reaches onDismiss.
        builder.setCancelableOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                //do nothing
            }
        });
        builder.setPositiveButton(R.string.action_settings, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                Intent intent = new Intent(DialogContainerActivity.this, AlertModeSettingActivity.class);
                intent.putExtra("nut", nut);
                // Hands the same Nut to the settings screen, so that screen works on the device
                // this alert was raised for.
                pushActivity(intent);
            }
        });

        NutImageDialogFragment dialogFragment = NutImageDialogFragment.newInstance(nut, message, builder);
        // The fragment tag is the Nut's bleDeviceId, so each dialog in the fragment manager is
        // tagged by the device it is about.
        dialogFragment.show(getSupportFragmentManager(), nut.bleDeviceId);
    }

    // 断开连接的dialog
    protected void showNutDisconnectedDialog(final Nut nut, boolean regionDisconnect) {
        String message;
        // The region flag only changes the message text. The buttons below are the same for both
        // cases.
        if (regionDisconnect) {
            message = getString(R.string.dmsg_disconn_in_region, nut.name);
        } else {
            message = getString(R.string.nut_state_disconnect, nut.name);
        }
        final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setContentView(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCancelableOutside(false);
        builder.setCancelable(true);

        if(GuidePrefUtils.isShowGuide(this, "guide_alert_mode_tips")){
            builder.setNegativeButton(R.string.action_settings, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    GuidePrefUtils.setShownGuide(DialogContainerActivity.this, "guide_alert_mode_tips");
                    // The alert sound is stopped before leaving for the settings screen, so it
                    // does not keep ringing behind it.
                    stopPlayAlertSound();
                    Intent intent = new Intent();
                    intent.setClass(DialogContainerActivity.this, AlertModeSettingActivity.class);
                    intent.putExtra("nut", nut);
                    pushActivity(intent);
                }
            });
        }else{
            builder.setNegativeButton(R.string.dbtn_iknow, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    stopPlayAlertSound();
                }
            });
        }


        // The positive button stops the sound and opens the map screen for this Nut. It does not
        // act on the device itself here.
        builder.setPositiveButton(R.string.dbtn_disconnect, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                stopPlayAlertSound();
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
                intent.putExtra("nut", nut);
                pushActivity(intent);
            }
        });

        NutImageDialogFragment dialogFragment = NutImageDialogFragment.newInstance(nut, message, builder);
        dialogFragment.show(getSupportFragmentManager(), nut.bleDeviceId);
    }

    // 即将飞走
    protected void showOutOfRangeDialog(final Nut nut) {
        String message = getString(R.string.nut_state_out_range, nut.name);
        final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setContentView(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCancelableOutside(false);
        builder.setCancelable(true);
        // This dialog has just one button, which only silences the alert.
        builder.setPositiveButton(R.string.dbtn_iknow, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                stopPlayAlertSound();
            }
        });

        NutImageDialogFragment dialogFragment = NutImageDialogFragment.newInstance(nut, message, builder);
        dialogFragment.show(getSupportFragmentManager(), nut.bleDeviceId);
    }

    // 捡回来的dialog
    protected void showNutFoundDialog(final Nut nut) {
        // Unlike the disconnect, out-of-range and find-phone dialogs, neither this dialog nor the
        // low-power and others-found dialogs send the stop-sound broadcast from their buttons.
        String message = getString(R.string.nut_state_lost_reconnect, nut.name);
        final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setContentView(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCancelableOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                //do nothing
            }
        });

        NutImageDialogFragment dialogFragment = NutImageDialogFragment.newInstance(nut, message, builder);
        dialogFragment.show(getSupportFragmentManager(), nut.bleDeviceId);
    }

    // 手机铃声报警
    protected void showFindPhoneDialog(final Nut nut) {
        // Here the phone is the one ringing, so the negative button stops the sound as well as
        // closing the dialog.
        String content = getString(R.string.nut_state_call_phone, nut.name);
        final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setContentView(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCancelableOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                stopPlayAlertSound();
            }
        });

        if (!TargetUtils.isEnableFinderFeature()) {
            builder.setPositiveButton(R.string.action_settings, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    stopPlayAlertSound();
                    Intent intent = new Intent(DialogContainerActivity.this, FindPhoneActivity.class);
                    intent.putExtra("nut", nut);
                    pushActivity(intent);
                }
            });
        }

        NutImageDialogFragment dialogFragment = NutImageDialogFragment.newInstance(nut, content, builder);
        dialogFragment.show(getSupportFragmentManager(), nut.bleDeviceId);
    }

    // 低电量Dialog
    protected void showLowPowerDialog(final Nut nut) {
        String message = getString(R.string.nut_state_low_battery, nut.name);
        final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setContentView(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCancelableOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                //do nothing
            }
        });

        builder.setPositiveButton(R.string.dbtn_replace, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, JumpWebViewActivity.class);
                // The help page address is Config.URL_INTRODUCTION with the "/#/changeBattery"
                // route added, passed under the "URL" key. No Nut data goes to the web view.
                intent.putExtra("URL" , Config.URL_INTRODUCTION + "/#/changeBattery");
                pushActivity(intent);
            }
        });

        NutImageDialogFragment dialogFragment = NutImageDialogFragment.newInstance(nut, message, builder);
        dialogFragment.show(getSupportFragmentManager(), nut.bleDeviceId);
    }

    // 别人找到你的Nut
    protected void showNutOthersFoundDialog(final Nut nut) {
        // Shown when another user has found this Nut. The positive button goes to the same map
        // screen as the disconnect dialog, but without stopping any sound.
        String message = getString(R.string.nut_state_other_found, nut.name);
        final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setContentView(R.layout.dialog_content_circleimage);
        builder.setOnDismissListener(this);
        builder.setCancelableOutside(false);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dbtn_iknow, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                //do nothing
            }
        });
        builder.setPositiveButton(R.string.dbtn_find_now, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
                intent.putExtra("nut", nut);
                pushActivity(intent);
            }
        });

        NutImageDialogFragment dialogFragment = NutImageDialogFragment.newInstance(nut, message, builder);
        dialogFragment.show(getSupportFragmentManager(), nut.bleDeviceId);
    }

    /**
     * Sends a LocalBroadcastManager broadcast with the stop-sound action. Only receivers
     * registered with LocalBroadcastManager in this app process receive it, and it is sent whether
     * or not a sound is actually playing.
     */
    private void stopPlayAlertSound() {
        Intent intent = new Intent("com.wellelio.action.stop.play.sound");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
        // Runs for every way the dialog closes: a button, Back, or the fragment being dismissed.
        // The container activity never outlives its single dialog.
        finish();
    }
}
