package com.wellelio.nutapp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

/**
 * Gets the delete intent of an alert notification: swiping the alert away stops its sound, as the
 * alert dialog's buttons do.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Alert notification %d dismissed", intent.getIntExtra("com.wellelio.nutapp.notificationId", 0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.wellelio.action.stop.play.sound"));
    }
}
