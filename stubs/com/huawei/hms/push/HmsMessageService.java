// Stand-in for HMS Push Kit (com.huawei.hms.push, not served): the service the app extends. It is
// started with what standin.push.PushCloud delivers for Huawei: a new token or a data message.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import standin.push.PushCloud;

public class HmsMessageService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(PushCloud.EXTRA_TOKEN)) {
            onNewToken(intent.getStringExtra(PushCloud.EXTRA_TOKEN));
        }
        if (intent != null && intent.hasExtra(PushCloud.EXTRA_MESSAGE)) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra(PushCloud.EXTRA_MESSAGE)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
