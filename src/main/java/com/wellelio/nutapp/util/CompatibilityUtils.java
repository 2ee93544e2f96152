package com.wellelio.nutapp.util;

import android.app.PendingIntent;
import android.os.Build;

public class CompatibilityUtils {

    private CompatibilityUtils() {

    }

    /**
     * Android 12 requires every PendingIntent to state its mutability. They are made mutable
     * because Play services and HMS fill the geofence and activity-recognition results into them.
     */
    public static int pendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }
}
