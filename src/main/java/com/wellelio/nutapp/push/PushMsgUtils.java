/*
 * Carries push data in two directions: the token goes up to the server through the profile API,
 * and incoming push messages go out to the rest of the app as a local broadcast. Both act only
 * while a user is logged in and drop the call otherwise. The result of the token upload is written
 * back as the application's push-token sync state and as a line in the app status record file.
 */
package com.wellelio.nutapp.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.ModifyProfileRequestBody;
import com.wellelio.nutapp.util.FileUtils;

import timber.log.Timber;

public class PushMsgUtils {
    /**
     * 发送token消息至服务器端
     */
    public static void sendTokenToService(final String type, final String token) {
        // An empty or null token, or no login, returns without sending or recording anything, and
        // the sync state is left as it was.
        if (!TextUtils.isEmpty(token)) {
            if (MyUserManager.getInstance().isLogin()) {
                Timber.d("Try to send push token type = %s  %s ", type, token);
                String record =  String.format("UpdatePushToken: type:%s token:%s", type, token);
                FileUtils.storeAppStatusRecord(NutTrackerApplication.getInstance(), record);
                AppRetrofit.getAccountApi().modifyProfile(ModifyProfileRequestBody.createRequestBody(type, token)).enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // A reply that arrives but is not a success goes to the shared error
                        // handler and is counted as unsynced, the same as a transport error in
                        // onError.
                        if (AppRetrofit.isApiReturnSuccess(result)) {
                            Timber.d("Send push token success.");
                            FileUtils.storeAppStatusRecord(NutTrackerApplication.getInstance(), "PushToken Success.");
                            NutTrackerApplication.getInstance().setPushTokenSyncState(true);
                        } else {
                            AppRetrofit.handleApiError(result, true);
                            NutTrackerApplication.getInstance().setPushTokenSyncState(false);
                            FileUtils.storeAppStatusRecord(NutTrackerApplication.getInstance(), "PushToken Fail.");
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        NutTrackerApplication.getInstance().setPushTokenSyncState(false);
                        FileUtils.storeAppStatusRecord(NutTrackerApplication.getInstance(), "PushToken error=" + error.errorCode);
                    }

                    @Override
                    public boolean handleTokenExpired() {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * 使用本地广播通知推送消息
     */
    public static void sendMessageToService(Context ctx, final String msg) {
        if (MyUserManager.getInstance().isLogin()) {
            Timber.d("send push message = " + msg);
            // Receivers must register for this action with the local broadcast manager and read
            // the text from the "message" extra; the broadcast stays inside the app process.
            Intent intent = new Intent();
            intent.setAction("com.wellelio.action.push.message");
            intent.putExtra("message", msg);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }
}
