// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk, not served): registers the app with
// standin.push.PushCloud (the vendor's server stand-in), which hands the result to the app's
// PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.os.Build;

import standin.push.PushCloud;

public class MiPushClient {
    /** The command of a registration result. */
    static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        String token = PushCloud.register(PushCloud.XIAOMI);
        PushCloud.deliver(context, PushCloud.XIAOMI, PushCloud.EXTRA_TOKEN, token);
    }

    public static void unregisterPush(Context context) {
        PushCloud.unregister(PushCloud.XIAOMI);
    }

    /** Xiaomi's push runs on Xiaomi's own phones. */
    public static boolean shouldUseMIUIPush(Context context) {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
