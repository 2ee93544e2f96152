// Stand-in for OPPO/Heytap push (com.heytap.msp, not served): registers the app with
// standin.push.PushCloud (the vendor's server stand-in) and tells the result to the callback on the
// main thread.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import standin.push.PushCloud;

public class HeytapPushManager {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static ICallBackResultService sCallback;

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret,
                                final ICallBackResultService callback) {
        sCallback = callback;
        final String token = PushCloud.register(PushCloud.OPPO);
        sHandler.post(() -> callback.onRegister(0, token));
    }

    public static void unRegister() {
        PushCloud.unregister(PushCloud.OPPO);
        final ICallBackResultService callback = sCallback;
        if (callback != null) {
            sHandler.post(() -> callback.onUnRegister(0));
        }
    }

    /** Heytap's push runs on OPPO's own phones. */
    public static boolean isSupportPush(Context context) {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
