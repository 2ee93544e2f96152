package com.wellelio.nutapp.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.ThirdAccount;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享：把网页发到微信会话或朋友圈
 */
public class SendAuthWeChat implements ShareSendAuth {

    /**
     * Side of the thumbnail; WeChat refuses a message whose thumbnail data is too large.
     */
    private static final int THUMB_SIZE = 150;

    private Context mContext;
    private IWXAPI mApi;

    public SendAuthWeChat(Context context) {
        mContext = context;
        mApi = WXAPIFactory.createWXAPI(context, context.getString(R.string.auth_key_wechat));
    }

    /**
     * WeChat sign-in is not used: nothing in the app receives its answer.
     */
    @Override
    public boolean sendAuth(AuthListener authListener) {
        return false;
    }

    /**
     * Not used by the app.
     */
    @Override
    public void sendWebPage(ThirdAccount account, Nut nut, Bitmap bitmap, boolean isSession) {
    }

    /**
     * Not used by the app.
     */
    @Override
    public void sendWebPage(String openId, Nut nut, Bitmap bitmap, boolean isSession) {
    }

    /**
     * Sends the web page url with its title, description and thumbnail (may be null) to a WeChat
     * chat (isSession) or to the moments. Does nothing when WeChat is not installed.
     */
    @Override
    public void sendWebPage(String url, String title, String description, Bitmap bitmap, boolean isSession) {
        if (!WechatShareUtils.isAppInstalled(mContext)) {
            return;
        }
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = description;
        if (bitmap != null) {
            msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = isSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        mApi.sendReq(req);
    }
}
