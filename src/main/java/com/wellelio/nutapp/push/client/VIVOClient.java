/*
 * Wraps the com.vivo.push PushClient SDK, written with its full name because its simple name
 * clashes with this app's PushClient base class. start initialises the SDK and turns push on. On a
 * state change it reads the registration ID and forwards it to the application. stop turns push
 * off and only logs the state. Both methods log exceptions instead of rethrowing them.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;
import android.text.TextUtils;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushClient;
import com.vivo.push.IPushActionListener;

import timber.log.Timber;

public class VIVOClient extends PushClient {
    @Override
    public void start(Context context) {
        try {
            // The application context is captured once so the listener can still use it after
            // start has returned.
            final Context appContext = context.getApplicationContext();
            // initialize is called before turnOnPush on every start.
            com.vivo.push.PushClient.getInstance(appContext).initialize();
            com.vivo.push.PushClient.getInstance(appContext).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    Timber.d("vivo push turnOn state changed code=%d", state);
                    // The ID is read whatever the state code is. Only an empty ID or a missing
                    // application instance stops it from being forwarded, and
                    // VIVOPushMessageReceiver.onReceiveRegId can also deliver it.
                    String token = com.vivo.push.PushClient.getInstance(appContext).getRegId();
                    NutTrackerApplication nutApp = NutTrackerApplication.getInstance();
                    if (nutApp != null && !TextUtils.isEmpty(token)) {
                        Timber.d("vivo push register success token = %s", token);
                        nutApp.updatePushToken(token);
                    }
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void stop(Context context) {
        try {
            com.vivo.push.PushClient.getInstance(context.getApplicationContext()).turnOffPush(
                    new IPushActionListener() {
                        @Override
                        public void onStateChanged(int state) {
                            Timber.d("vivo push turnOff state changed code=%d", state);
                        }
                    });
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public String getType() {
        return "8";
    }
}
