/*
 * Posts general notifications with default sound, vibration and lights on a high-importance
 * channel; tapping each one opens MainActivity. Ids come from the caller or from
 * CalendarUtils.getTimestamp() narrowed to int, and posting under an id already shown replaces
 * that notification. The overloads all lead to one method that returns the id, or -1 when no
 * NotificationManager was obtained. showInsistentNotification adds the flag that repeats the
 * sound.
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
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.CompatibilityUtils;

public class NutNotificationManager {

    /**
     * Channel id and visible name; the constructor creates this channel on Android O and later.
     */
    private static final String DEFAULT_CHANNEL_ID = "Nut_Channel_Default";
    private final int DEFAULT_COLOR= Color.parseColor("#35B68E");
    private Context mContext;
    private NotificationManager mNotificationMgr;


    public NutNotificationManager(Context context) {
        mContext = context;
        mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_ID);
        }
    }


    /**
     * Public, so callers can create further channels; failures are logged and swallowed. No sound
     * is set here, so the channel keeps the system default.
     */
    public void setChannel(String id, String name) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        try {
            mNotificationMgr.createNotificationChannel(channel);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public int showDefault(String title, String description) {
        // The id is the timestamp cast to int. If two calls produce the same value they share an
        // id, and the second notification replaces the first.
        return showDefault((int) CalendarUtils.getTimestamp(), title, description);
    }


    public int showDefault(int nId, String title, String description) {
        return showNotification(nId, title, description,
                new Intent(mContext, MainActivity.class));
    }


    public int showNotification(int nId, String title, String description, Intent nIntent) {
        return showNotification(nId, title, description, nIntent, null);
    }


    public int showNotification(int nId, String title, String description, Intent nIntent, PendingIntent pIntent) {
        return showNotification(nId, createNotification(title, description, nIntent, pIntent));
    }

    public int showNotification(int nId, Notification notification) {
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

    /**
     * Returns -1 when either the manager or the context is missing. A null title makes the app
     * name show. FLAG_INSISTENT repeats the sound until the notification is cancelled or the
     * notification window is opened.
     */
    public int showInsistentNotification(String description) {

        if (mNotificationMgr == null || mContext == null) {
            return -1;
        }

        int nId = (int) CalendarUtils.getTimestamp();
        Notification notification = createNotification(
                null, description, new Intent(mContext, MainActivity.class), null);
        notification.flags |= Notification.FLAG_INSISTENT;
        mNotificationMgr.notify(nId, notification);

        return nId;
    }


    private Notification createNotification(String title, String description, Intent intent, PendingIntent pIntent) {

        int flag = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT: notifications with matching intents share one
        // content PendingIntent, and the newest extras overwrite the older ones.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, flag);

        Notification notification = buildNotification(mContext, title, description, contentIntent, pIntent);

        // Assignment replaces the builder's defaults; unlike AlertNotificationManager, sound is
        // included. On Android O and later the channel settings take precedence.
        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }


    private Notification buildNotification(Context context, String title, String description, PendingIntent contentIntent, PendingIntent pIntent) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Null or empty titles fall back to the app name.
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

        return builder.build();
    }

    private NotificationCompat.Builder buildNotificationBuilder(Context context) {
        NotificationCompat.Builder builder;

        // Builders before Android O carry no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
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
