/*
 * Static helpers around the WeChat SDK: each SDK call builds an IWXAPI from the app's
 * auth_key_wechat string resource, either to check whether WeChat is installed or to open a mini
 * program at a path, which buildFindPath can supply.
 */
package com.wellelio.nutapp.share;

import android.content.Context;

import com.wellelio.nutapp.R;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatShareUtils {

    public static String MP_HOME_PATH = "pages/index/index";
    public static String MP_DEVICE_PATH = "pages/device/device";
    public static String MP_ACTION_SHARE = "share";
    public static String MP_ACTION_FIND = "find";


    public static boolean isAppInstalled(Context context) {
        // A null context returns false without creating an API instance.
        if (context != null) {
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, context.getString(R.string.auth_key_wechat));
            return iwxapi.isWXAppInstalled();
        } else {
            return false;
        }
    }

    public static String buildFindPath(String deviceId, String deviceName, String deviceUuid, String deviceCategory, String productId) {
        // Values are substituted as given; deviceId 7 and deviceName Lamp give
        // pages/index/index?action=find&deviceId=7&deviceName=Lamp followed by the remaining
        // fields.
        return String.format("%s?action=%s&deviceId=%s&deviceName=%s&deviceUuid=%s&deviceCategory=%s&productId=%s", MP_HOME_PATH,
                MP_ACTION_FIND, deviceId, deviceName, deviceUuid, deviceCategory, productId);
    }

    public static void launchMiniProgram(Context context, String path) {
        // A null context makes this call do nothing.
        if (context != null) {
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, context.getString(R.string.auth_key_wechat));
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINIPROGRAM_USERNAME";
            req.path = path;
            // 0: release version of the mini program
            req.miniprogramType = 0;
            iwxapi.sendReq(req);
        }
    }
}
