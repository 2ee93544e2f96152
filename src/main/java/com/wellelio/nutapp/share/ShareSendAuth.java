/*
 * Contract for requesting third-party authorization through an AuthListener, and for sending a web
 * page with a bitmap, addressed by account, open ID, or app ID, secret and device ID, to a session
 * or not.
 */
package com.wellelio.nutapp.share;

import android.graphics.Bitmap;

import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.ThirdAccount;

public interface ShareSendAuth {

    boolean sendAuth(AuthListener authListener);

    void sendWebPage(ThirdAccount account, Nut nut, Bitmap bitmap, boolean isSession);

    void sendWebPage(String openId, Nut nut, Bitmap bitmap, boolean isSession);

    void sendWebPage(String appId, String secret, String deviceId, Bitmap bitmap, boolean isSession);

}
