// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk, not served): the receiver the app extends. It gets
// what standin.push.PushCloud delivers for Xiaomi: a registration result, or a pass-through message.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;

import standin.push.PushCloud;

/**
 * Dispatches only the token and message extras; notification arrived and clicked callbacks never
 * fire here, unlike the Xiaomi SDK.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(PushCloud.EXTRA_TOKEN)) {
            onReceiveRegisterResult(context, new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER,
                    Collections.singletonList(intent.getStringExtra(PushCloud.EXTRA_TOKEN))));
        }
        if (intent.hasExtra(PushCloud.EXTRA_MESSAGE)) {
            onReceivePassThroughMessage(context, new MiPushMessage(
                    intent.getStringExtra(PushCloud.EXTRA_MESSAGE), new HashMap<String, String>()));
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
