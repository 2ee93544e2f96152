// Stand-in for vivo push (com.vivo.push, not served): turns push on and off at standin.push.PushCloud
// (the vendor's server stand-in). Turning on hands the regId to the app's
// OpenClientPushMessageReceiver and tells the listener on the main thread.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.push.PushCloud;

public class PushClient {
    private static PushClient sInstance;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private PushClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient(context);
        }
        return sInstance;
    }

    public void initialize() {
    }

    public void turnOnPush(final IPushActionListener listener) {
        String regId = PushCloud.register(PushCloud.VIVO);
        PushCloud.deliver(mContext, PushCloud.VIVO, PushCloud.EXTRA_TOKEN, regId);
        mHandler.post(() -> listener.onStateChanged(0));
    }

    public void turnOffPush(final IPushActionListener listener) {
        PushCloud.unregister(PushCloud.VIVO);
        mHandler.post(() -> listener.onStateChanged(0));
    }

    public String getRegId() {
        return PushCloud.getToken(PushCloud.VIVO);
    }
}
