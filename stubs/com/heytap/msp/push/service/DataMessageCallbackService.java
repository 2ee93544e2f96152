// Stand-in for OPPO/Heytap push (com.heytap.msp, not served): the service the app extends. It is
// started with the data messages that standin.push.PushCloud delivers for OPPO.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

import standin.push.PushCloud;

public class DataMessageCallbackService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(PushCloud.EXTRA_MESSAGE)) {
            processMessage(this, new DataMessage(intent.getStringExtra(PushCloud.EXTRA_MESSAGE)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, DataMessage message) {
    }
}
