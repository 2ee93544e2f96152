/*
 * Turns a message intent from UmengMessageService into a UMessage, records a click for it with
 * UTrack and forwards its custom field through PushMsgUtils.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;
import android.content.Intent;

import com.wellelio.nutapp.push.PushMsgUtils;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UmengPushIntentService extends UmengMessageService {
    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            String message = intent.getStringExtra("body");
            // The "body" extra is parsed as JSON. If parsing fails, the exception is printed and
            // the message is neither tracked nor forwarded.
            UMessage msg = new UMessage(new JSONObject(message));
            UTrack.getInstance(context).trackMsgClick(msg);
            PushMsgUtils.sendMessageToService(context, msg.custom);
            Timber.d("umeng push received message: %s", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
