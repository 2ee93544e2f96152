/*
 * Wraps the HmsInstanceId SDK as a push client: start fetches a token and forwards it to the
 * application, and stop deletes it. Each call spawns its own thread, reads the app ID from string
 * resources and logs any exception instead of throwing it.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.push.PushClient;

import timber.log.Timber;

public class HWClient extends PushClient {

    @Override
    public void start(final Context context) {
        // The SDK call runs on a new thread so the caller never waits on it, and every start call
        // spawns another thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = context.getString(R.string.push_id_hw);
                    String pushToken = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    // A null or empty token is not forwarded. Tokens delivered through
                    // HWMessagingService.onNewToken reach the application separately.
                    if (!TextUtils.isEmpty(pushToken)) {
                        Timber.e("huawei push getToken success. token=%s", pushToken);
                        NutTrackerApplication.getInstance().updatePushToken(pushToken);
                    }
                } catch (Exception e) {
                    Timber.e("huawei push getToken failed. error=%s", e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public void stop(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = context.getString(R.string.push_id_hw);
                    // Uses the same app ID and "HCM" scope as getToken in start, so the token
                    // being deleted is the one start requested.
                    HmsInstanceId.getInstance(context).deleteToken(appId, "HCM");
                } catch (Exception e) {
                    Timber.e("huawei push deleteToken failed. error=%s", e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public String getType() {
        return "6";
    }

}
