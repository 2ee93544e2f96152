/*
 * Posts high-priority alert notifications that vibrate and light up but make no sound, on their
 * own channel. Each show call builds a notification whose tap opens MainActivity, optionally adds
 * a delete intent, and posts it under the caller's id. It returns that id, or -1 when no
 * NotificationManager was obtained. Posting again under the same id replaces the earlier
 * notification, and cancelNotification removes it by id.
 */
package com.wellelio.nutapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.broadcast.NotificationDismissedReceiver;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.util.CompatibilityUtils;

public class AlertNotificationManager {

    /**
     * Serves as both channel id and visible channel name. From Android O on, the constructor
     * creates this channel, and its settings govern sound, vibration and lights.
     */
    private static final String ALERT_CHANNEL_ID = "App_Channel_Alert";
    private final int DEFAULT_COLOR = Color.parseColor("#35B68E");
    private Context mContext;
    private NotificationManager mNotificationMgr;


    public AlertNotificationManager(Context context) {
        mContext = context;
        mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(ALERT_CHANNEL_ID, ALERT_CHANNEL_ID);
        }
    }


    public int showAlert(int nId, String title, String description) {
        return showNotification(nId, title, description,
                new Intent(mContext, MainActivity.class));
    }


    private int showNotification(int nId, String title, String description, Intent nIntent) {
        return showNotification(nId, title, description, nIntent, null);
    }

    /**
     * Dismissing the notification sends a broadcast to NotificationDismissedReceiver carrying nId.
     * nId is also the request code, so each id gets its own PendingIntent; with a shared code,
     * FLAG_UPDATE_CURRENT would overwrite the extra of the earlier one.
     */
    public int showDismissedNotification(int nId, String title, String description) {
        Intent notificationIntent = new Intent(mContext, NotificationDismissedReceiver.class);
        notificationIntent.putExtra("com.wellelio.nutapp.notificationId", nId);

        int mFlag = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, nId, notificationIntent, mFlag);

        return showNotification(nId, title, description, new Intent(mContext, MainActivity.class), pIntent);
    }

    private int showNotification(int nId, String title, String description, Intent nIntent, PendingIntent pIntent) {
        return showNotification(nId, createNotification(title, description, nIntent, pIntent));
    }

    private int showNotification(int nId, Notification notification) {
        if (mNotificationMgr == null) {
            return -1;
        }
        mNotificationMgr.notify(nId, notification);
        return nId;
    }

    public void cancelNotification(int nId) {
        if (mNotificationMgr != null) {
            mNotificationMgr.cancel(nId);
        }
    }


    private void createChannel(String id, String name) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // The channel has no sound, which matches setSound(null) on the builder.
        channel.setSound(null, null);
        channel.enableLights(true);
        try {
            mNotificationMgr.createNotificationChannel(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Notification createNotification(String title, String description, Intent intent, PendingIntent pIntent) {

        int flag = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these MainActivity intents share one
        // content PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, flag);

        Notification notification = buildNotification(mContext, title, description, contentIntent, pIntent);

        // Plain assignment replaces the builder's defaults with vibration plus lights and leaves
        // sound out; auto-cancel removes the notification when it is tapped.
        notification.defaults = Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }


    private Notification buildNotification(Context context, String title, String description, PendingIntent contentIntent, PendingIntent pIntent) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // A null or empty title falls back to the app name, which is also used as the expanded
        // title.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }

        NotificationCompat.Builder builder = buildNotificationBuilder(context);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setContentIntent(contentIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(description);

        builder.setStyle(bigTextStyle);

        if (pIntent != null) {
            builder.setDeleteIntent(pIntent);
        }
        builder.setSound(null);
        // High priority ranks the notification on releases before Android O, where there is no
        // channel importance.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder.build();
    }

    private NotificationCompat.Builder buildNotificationBuilder(Context context) {
        NotificationCompat.Builder builder;

        // Before Android O the builder is created without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, ALERT_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setColor(DEFAULT_COLOR);

        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setColor(DEFAULT_COLOR);
        }
        return builder;
    }

}
