/*
 * Receives registration results and pass-through messages from MiPushClient. The first command
 * argument of a register result is passed to the application as the token. Pass-through content is
 * URL-decoded as UTF-8 before being forwarded through PushMsgUtils. Notification arrival and click
 * handling defer to the superclass.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushMsgUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import timber.log.Timber;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Timber.e("xiaomi push register result %s", miPushCommandMessage.toString());
        List<String> args = miPushCommandMessage.getCommandArguments();
        // With a null or empty argument list, token becomes null, and null is still handed to
        // updatePushToken.
        final String token = ((args != null && args.size() > 0) ? args.get(0) : null);
        NutTrackerApplication nutApp = NutTrackerApplication.getInstance();
        if (nutApp != null) {
            nutApp.updatePushToken(token);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        try {
            // URLDecoder turns %XX escapes and '+' into characters; for example, "a%20b+c" becomes
            // "a b c". Because UTF-8 is a charset every Java platform supports, the catch below
            // does not run for this name.
            PushMsgUtils.sendMessageToService(context, URLDecoder.decode(miPushMessage.getContent(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void notificationMessageHandler(Context context, MiPushMessage miPushMessage) {
        try {
            // Decodes the "data" extra instead of the message content, in the same way as
            // onReceivePassThroughMessage.
            PushMsgUtils.sendMessageToService(context, URLDecoder.decode(miPushMessage.getExtra().get("data"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
