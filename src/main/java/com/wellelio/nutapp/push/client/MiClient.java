/*
 * Registers and unregisters with MiPushClient, using an app ID and key from string resources. A
 * null context makes either call a no-op.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiClient extends PushClient {

    @Override
    public void start(Context context) {
        if (null != context){
            final String appid = context.getString(R.string.push_id_mi);
            final String appKey = context.getString(R.string.push_key_mi);
            // No token comes back from this call; registration results are handled in
            // XiaomiPushMessageReceiver.onReceiveRegisterResult.
            MiPushClient.registerPush(context.getApplicationContext(), appid, appKey);
        }
    }

    @Override
    public void stop(Context context) {
        if (null != context) {
            MiPushClient.unregisterPush(context);
        }
    }

    @Override
    public String getType() {
        return "5";
    }
}
