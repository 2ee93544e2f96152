package com.wellelio.nutapp.push;

import android.content.Context;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.push.client.FCMClient;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * 推送服务的管理者，根据渠道与使用用户(海内外区分)得到不同的push service
 */
public class PushClientManager {
    /**
     * push客户端实现
     * @return PushClient
     */
    public static PushClient createClient(Context context) {
        // The googleplay channel always uses FCM. The wellelio channel uses FCM only for foreign
        // users. Everything else goes by device brand.
        if (GeneralUtil.isUMChannel(context, "googleplay")) {
            return new FCMClient();
        }

        if (GeneralUtil.isUMChannel(context, "wellelio") && MyUserManager.getInstance().isForeignUser()) {
            return new FCMClient();
        }

        return PushClientFactory.getPushClient(context);
    }
}
