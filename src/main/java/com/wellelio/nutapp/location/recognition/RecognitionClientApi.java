/*
 * Base for the platform-specific activity recognition clients. Subclasses set up their service in
 * initApi and then register or unregister updates, while the static helper relays formatted
 * results as an app-local broadcast.
 */
package com.wellelio.nutapp.location.recognition;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class RecognitionClientApi {
    public static final String KEY_RECOGNITION_STATUS = "key_recognition_status";

    /**
     * One minute in milliseconds, which subclasses pass as the detection interval.
     */
    protected static final int RECOGNITION_INTERVAL = 60 * 1000;

    protected Context mContext;
    protected OnResultListener mOnResultListener;
    public abstract void initApi(Context context);

    public abstract void createRecognition(OnResultListener listener);

    public abstract void removeRecognition(OnResultListener listener);

    public static void broadcastRecognitionChange(Context context, String status) {
        // A null context sends nothing.
        if (context != null) {
            Intent intent = new Intent("com.wellelio.action.recognition.broadcast");
            intent.putExtra(KEY_RECOGNITION_STATUS, status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
