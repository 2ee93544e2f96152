/*
 * Wraps PushAgent as a push client. start registers with a callback that forwards the token to the
 * application, routes incoming messages to UmengPushIntentService and signals app start. stop
 * disables push and only logs the outcome. start swallows any exception, while stop simply skips a
 * null context.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushClient;
import com.wellelio.nutapp.push.receiver.UmengPushIntentService;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import timber.log.Timber;

public class UMClient extends PushClient {

    @Override
    public void start(Context context) {
        try {
            PushAgent pushAgent = PushAgent.getInstance(context.getApplicationContext());
            // Registration is asynchronous: the token reaches the application only in onSuccess,
            // and on failure the two strings the SDK supplies are logged.
            pushAgent.register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String token) {
                    Timber.d("umeng push register is %s", token);
                    NutTrackerApplication.getInstance().updatePushToken(token);
                }

                @Override
                public void onFailure(String s, String s1) {
                    Timber.e("umeng push register failure %s %s", s, s1);
                }
            });
            // SDK message intents are handed to UmengPushIntentService.onMessage, which forwards
            // each message's custom payload.
            pushAgent.setPushIntentServiceClass(UmengPushIntentService.class);
            pushAgent.setPushCheck(false);
            pushAgent.onAppStart();
        } catch (Exception e) {
            // A null context throws at getApplicationContext and lands here, so nothing is
            // registered.
            e.printStackTrace();
        }
    }

    @Override
    public void stop(Context context) {
        if (null != context) {
            PushAgent pushAgent = PushAgent.getInstance(context.getApplicationContext());
            pushAgent.disable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                    Timber.d("Umeng push disable success");
                }

                @Override
                public void onFailure(String s, String s1) {
                    Timber.e("Umeng push disable failure %s %s", s, s1);
                }
            });
        }
    }

    @Override
    public String getType() {
        return "4";
    }
}
