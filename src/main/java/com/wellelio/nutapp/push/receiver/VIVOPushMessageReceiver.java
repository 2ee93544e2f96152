/*
 * Receives registration IDs from the OpenClientPushMessageReceiver SDK and passes them to the
 * application as the push token. Notification clicks arrive here but nothing is done with them.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushMsgUtils;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import timber.log.Timber;

public class VIVOPushMessageReceiver extends OpenClientPushMessageReceiver {
    /**
     * 接收 regId  给推送端调用
     * @param context 应用的上下文
     * @param regId vivo 推送平台的唯一标识
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {
        // regId is forwarded without an emptiness check, so only a missing application instance
        // stops it from reaching updatePushToken.
        Timber.d("vivo push register success token = %s", regId);
        NutTrackerApplication nutApp = NutTrackerApplication.getInstance();
        if (nutApp != null){
            nutApp.updatePushToken(regId);
        }
    }

    /**
     * Forwards the notification's skip content. Any exception, for example from a null message, is
     * printed and swallowed.
     */
    private void notificationMessageHandler(Context context, UPSNotificationMessage upsNotificationMessage) {
        try {
            Timber.d("vivo push received message %s", upsNotificationMessage.getSkipContent());
            PushMsgUtils.sendMessageToService(context, upsNotificationMessage.getSkipContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is empty, so a click forwards nothing through PushMsgUtils.
     */
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
    }
}
