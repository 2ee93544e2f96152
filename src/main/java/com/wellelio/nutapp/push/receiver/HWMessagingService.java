/*
 * Receives messages and token updates from HmsMessageService. Non-empty data payloads go to
 * PushMsgUtils.sendMessageToService, and each new token is passed to the application.
 */
package com.wellelio.nutapp.push.receiver;

import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushMsgUtils;

import timber.log.Timber;

public class HWMessagingService extends HmsMessageService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A null message or an empty data string is ignored, so messages without a data payload
        // are never forwarded.
        if (remoteMessage != null && !TextUtils.isEmpty(remoteMessage.getData())) {
            Timber.d("huawei push received message %s", remoteMessage.getData());
            PushMsgUtils.sendMessageToService(this, remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Timber.d("huawei push register success token = %s", s);
        NutTrackerApplication nutApp = NutTrackerApplication.getInstance();
        // When no application instance is available, the new token is logged but dropped.
        if (nutApp != null) {
            nutApp.updatePushToken(s);
        }
    }
}
