/*
 * Handles data messages from DataMessageCallbackService. Once the superclass has processed a
 * message, its non-empty content is forwarded to PushMsgUtils.sendMessageToService.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.wellelio.nutapp.push.PushMsgUtils;

import timber.log.Timber;

public class OPPOPushService extends DataMessageCallbackService {
    @Override
    public void processMessage(Context context,DataMessage dataMessage) {
        super.processMessage(context, dataMessage);
        // Null messages and empty content are skipped.
        if (dataMessage != null && !TextUtils.isEmpty(dataMessage.getContent())) {
            String msg = dataMessage.getContent();
            Timber.d("oppo push received DataMessage %s", msg);
            PushMsgUtils.sendMessageToService(this, msg);
        }
    }

    /**
     * Forwards content without the emptiness check done in processMessage. Any exception,
     * including one from a null dataMessage, is printed and swallowed.
     */
    private void notificationMessageHandler(Context context, DataMessage dataMessage) {
        try {
            Timber.d("oppo push received appMessage %s", dataMessage.getContent());
            PushMsgUtils.sendMessageToService(this, dataMessage.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
