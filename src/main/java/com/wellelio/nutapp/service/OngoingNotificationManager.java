/*
 * Builds a low-key notification that opens MainActivity, and posts notifications under a
 * caller-given id; both use a minimum-importance channel with no sound or vibration.
 * createForegroundService only builds the notification and returns it, or null on failure, leaving
 * posting to the caller. Posting under the fixed ONGOING_NOTIFICATION_ID updates one notification
 * in place rather than adding new ones.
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

import androidx.core.app.NotificationCompat;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.util.CompatibilityUtils;

public class OngoingNotificationManager {


    /**
     * A fixed id, so each post under it replaces the previous notification instead of adding
     * another.
     */
    public static final int ONGOING_NOTIFICATION_ID = 20180409;

    private static final String CHANNEL_ID = "Nut_Channel_Ongoing";
    private final int DEFAULT_COLOR= Color.parseColor("#35B68E");

    private Context mContext;
    private NotificationManager mNotificationMgr;


    public OngoingNotificationManager(Context context) {
        mContext = context;
        mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setChannel(CHANNEL_ID, CHANNEL_ID);
        }
    }


    private void setChannel(String id, String name) {
        // Minimum importance, together with the cleared sound and vibration pattern, keeps updates
        // silent; creation is skipped if the service is missing, and failures are swallowed.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setVibrationPattern(null);
        if (mNotificationMgr != null) {
            try {
                mNotificationMgr.createNotificationChannel(channel);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Exceptions from notify are ignored and nId is still returned, so the result does not prove
     * the notification was shown; only -1 (no manager) signals failure.
     */
    public int showNotification(int nId, Notification notification) {

        if (mNotificationMgr == null) {
            return -1;
        }

        try {
            mNotificationMgr.notify(nId, notification);
        }catch (Exception ignore){

        }

        return nId;
    }

    /**
     * Returns null when the context is missing or when anything throws while building.
     */
    public Notification createForegroundService(String title, String description){

        if (mContext == null) {
            return null;
        }

        // From Android N on the text is shown as the title and the content text is left empty.
        String contentText = description;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title = description;
            contentText = null;
        }

        Notification mNotification = null;

        try {

            Intent nIntent = new Intent(mContext,MainActivity.class);
            int mFlag = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, nIntent, mFlag);

            NotificationCompat.Builder builder = buildNotificationBuilder(mContext);

            builder.setContentTitle(title);
            builder.setContentText(contentText);
            builder.setContentIntent(contentIntent);

            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            // Only the first post under an id alerts; later posts under the same id change the
            // content silently.
            builder.setOnlyAlertOnce(true);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            // The expanded view always shows the full description, even where the content text was
            // cleared above.
            bigTextStyle.bigText(description);

            builder.setStyle(bigTextStyle);

            mNotification = builder.build();
            // Lights are added after build, while sound and vibration stay off.
            mNotification.defaults |= Notification.DEFAULT_LIGHTS;

        }catch (Exception ignore){

        }

        return mNotification;


    }


    private NotificationCompat.Builder buildNotificationBuilder(Context context) {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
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
