/*
 * Maps an integer type to a ShareSendAuth implementation; only TYPE_WECHAT yields one, built
 * around the given context.
 */
package com.wellelio.nutapp.share;

import android.content.Context;

public class SendAuthFactory {

    public static final int TYPE_WECHAT = 1;

    public ShareSendAuth createSendAuth(Context context, int type) {
        ShareSendAuth sendAuth;
        switch (type) {
            case TYPE_WECHAT:
                sendAuth = new SendAuthWeChat(context);
                break;
            // Any other type returns null, so callers must check the result.
            default:
                sendAuth = null;
        }
        return sendAuth;
    }
}
