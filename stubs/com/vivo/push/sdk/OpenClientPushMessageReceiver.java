// Stand-in for vivo push (com.vivo.push, not served): the receiver the app extends. It gets what
// standin.push.PushCloud delivers for vivo: the regId, or a message as a clicked notification.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

import standin.push.PushCloud;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(PushCloud.EXTRA_TOKEN)) {
            onReceiveRegId(context, intent.getStringExtra(PushCloud.EXTRA_TOKEN));
        }
        if (intent.hasExtra(PushCloud.EXTRA_MESSAGE)) {
            onNotificationMessageClicked(context,
                    new UPSNotificationMessage(intent.getStringExtra(PushCloud.EXTRA_MESSAGE)));
        }
    }

    public abstract void onReceiveRegId(Context context, String regId);

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);
}
