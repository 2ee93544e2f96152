/*
 * Watches for the system broadcast sent when system dialogs close, and acts only when its "reason"
 * extra is "homekey". On that key press it tells NutTrackerService the app went to the background
 * and finishes the watching Activity, unless that Activity is MainActivity. The constructor builds
 * the filter and the receiver. startWatch registers the receiver on the given context and
 * stopWatch unregisters it, so each stopWatch must follow a matching startWatch on the same
 * instance.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.MainActivity;

import timber.log.Timber;

public class HomePressedWatcher {
    private Context mContext;
    private IntentFilter mFilter;
    /**
     * Passed to the service unchanged as the "last_activity" extra.
     */
    private String mActivityName;
    private InnerReceiver mReceiver;

    public HomePressedWatcher(Context context, String activityName) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mActivityName = activityName;
        mReceiver = new InnerReceiver();
    }

    public void startWatch() {
        if(mReceiver != null) {
            // Registered as not exported, so only broadcasts from the system or this app reach it.
            ContextCompat.registerReceiver(mContext, mReceiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    public void stopWatch() {
        if(mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts with no reason extra are ignored.
                if(reason != null) {
                    Timber.i("action:" + action + ",reason:" + reason);
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        Intent startBg = new Intent(mContext, NutTrackerService.class);
                        startBg.setAction("com.wellelio.action.app.background");
                        startBg.putExtra("last_activity", mActivityName);
                        mContext.startService(startBg);

                        // Only an Activity context other than MainActivity is closed on the home
                        // key; any other context just notifies the service.
                        if(mContext instanceof Activity && !(mContext instanceof MainActivity)) {
                            ((Activity)mContext).finish();
                        }
                    }
                }
            }
        }
    }
}
