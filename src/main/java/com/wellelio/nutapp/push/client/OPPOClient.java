/*
 * Wraps HeytapPushManager as a push client. start initialises the SDK and registers it with a key
 * and secret from string resources, passing mPushCallback to receive the asynchronous outcomes.
 * Only a successful registration callback forwards anything, the token, to the application, and
 * the other callbacks just log. stop unregisters, and both methods log exceptions instead of
 * rethrowing them.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.push.PushClient;

import timber.log.Timber;

public class OPPOClient extends PushClient {

    @Override
    public void start(Context context) {
        // A null context fails at the first getString and is caught and logged below, so nothing
        // is initialised or registered.
        try {
            context.getString(R.string.push_id_oppo);
            final String appKey = context.getString(R.string.push_key_oppo);
            final String appSecret = context.getString(R.string.push_secret_oppo);
            // init runs before register on every start call, since registration goes through the
            // initialised manager.
            HeytapPushManager.init(context, true);
            HeytapPushManager.register(context, appKey, appSecret, mPushCallback);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void stop(Context context) {
        try {
            HeytapPushManager.unRegister();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * The callback is created with the client object, so every register call on this instance
     * reports to the same callback.
     */
    private ICallBackResultService mPushCallback = new ICallBackResultService() {
        @Override
        public void onRegister(int code, String msg) {
            // A code of 0 is treated as success, and in that case msg carries the token, which is
            // why msg is what gets passed to updatePushToken.
            if (code == 0) {
                Timber.d("oppo push register success code=%d token=%s", code, msg);
                NutTrackerApplication nutApp = NutTrackerApplication.getInstance();
                // When no application instance exists, the token is logged but dropped.
                if (nutApp != null) {
                    nutApp.updatePushToken(msg);
                }
            } else {
                Timber.e("oppo push register failure code=%d msg=%s", code, msg);
            }
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                Timber.d("oppo push unregister success code=%d", code);
            } else {
                Timber.e("oppo push unregister failure code=%d", code);
            }
        }

        @Override
        public void onGetPushStatus(final int code, int status) {
            // Only a code of 0 together with a status of 0 counts as normal. For example, code 0
            // with status 1 goes to the error log.
            if (code == 0 && status == 0) {
                Timber.d("oppo push 状态正常 code=" + code + ",status=" + status);
            } else {
                Timber.e("oppo push 状态错误 code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(final int code, final int status) {
            if (code == 0 && status == 0) {
                Timber.d("oppo push 通知状态正常 code=" + code + ",status=" + status);
            } else {
                Timber.e("oppo push 通知状态错误 code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onError(int code, String msg) {
            Timber.e("oppo push onError code=" + code + ", message=" + msg);
        }

        @Override
        public void onSetPushTime(final int code, final String s) {
            Timber.d("oppo push onSetPushTime code=" + code + ", result=" + s);
        }
    };

    @Override
    public String getType() {
        return "7";
    }
}
