/*
 * Picks which push client the app runs from the device brand, and overlays a bundled config file
 * for one of those clients. Brand-specific clients are used only when TargetUtils enables
 * third-party push; otherwise, or when no brand check passes, the fallback UMClient is returned.
 * loadHMSServicesConfig and getPushClient share the same brand and enable checks, so the config is
 * overlaid only on devices that getPushClient gives the matching client.
 */
package com.wellelio.nutapp.push;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;
import com.wellelio.nutapp.push.client.HWClient;
import com.wellelio.nutapp.push.client.MiClient;
import com.wellelio.nutapp.push.client.OPPOClient;
import com.wellelio.nutapp.push.client.UMClient;
import com.wellelio.nutapp.push.client.VIVOClient;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * 不同第三方平台推送客户端的创建工厂
 * 工厂类根据当前设备的品牌信息创建相应平台的推送客户端
 */
public class PushClientFactory {
    /**
     * 是否华为手机
     */
    private static boolean isHuawei() {
        return GeneralUtil.isPhoneBrand("HUAWEI");
    }

    /**
     * 是否OPPO手机
     */
    private static boolean isOPPO() {
        return GeneralUtil.isPhoneBrand("OPPO");
    }

    /**
     * 是否VIVO手机
     */
    private static boolean isVIVO() {
        return GeneralUtil.isPhoneBrand("VIVO");
    }

    /**
     * 是否小米手机
     */
    private static boolean isXiaomi() {
        return GeneralUtil.isPhoneBrand("Xiaomi");
    }

    /**
     * 加载华为推送配置信息
     */
    public static void loadHMSServicesConfig(final Context context) {
        if (isHuawei() && TargetUtils.isEnableThirdPush()) {
            // The config is read from the app's assets when the stream is requested; a missing or
            // unreadable file yields a null stream instead of an exception.
            AGConnectServicesConfig.fromContext(context).overlayWith(
                    new LazyInputStream(context) {
                        @Override
                        public InputStream get(Context context) {
                            try {
                                return context.getAssets().open("agconnect-services.json");
                            } catch (IOException e) {
                                return null;
                            }
                        }
                    });
        }
    }

    /**
     * 获取对应厂商的推送client
     * @param context context
     * @return 对应的PushClient
     */
    public static PushClient getPushClient(final Context context) {
        if (TargetUtils.isEnableThirdPush()) {
            // Checks run in order and the first match wins; the two middle branches also need the
            // vendor SDK to report push support, so such a device without it falls through the
            // remaining checks to the fallback.
            if (isHuawei()) {
                return new HWClient();
            } else if (isXiaomi() && MiPushClient.shouldUseMIUIPush(context)) {
                return new MiClient();
            } else if (isOPPO() && HeytapPushManager.isSupportPush(context)) {
                return new OPPOClient();
            } else if (isVIVO()) {
                return new VIVOClient();
            }
        }
        return new UMClient();
    }
}
