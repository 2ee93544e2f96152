/*
 * Shares a device through a signed web link. The link is built from the device's and the user's
 * uuids and a timestamp, and it is shown as a QR code rendered on a background task. The device's
 * avatar loads alongside; when the user picks a channel from the bottom dialog, the link goes out
 * as a web-page share with that avatar, as an SMS, or as an email. The link is built before the
 * uuid check in onCreate. With an empty device uuid, the view is not set up, and sendSyncNutMsg is
 * called instead.
 */
package com.wellelio.nutapp.ui.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.qrcode.encode.QRCodeEncoder;
import com.wellelio.nutapp.share.SendAuthFactory;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BottomListDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LookForShareBLDialog;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class LookForShareActivity extends BaseActivity implements View.OnClickListener,
        BottomListDialog.BottomListTypeListener{

    private Nut mNut;
    private String mQRCodeUrl;
    private Bitmap mQRBitmap;
    /**
     * Stays null until the avatar load succeeds, and in that case the web-page share receives
     * null.
     */
    private Bitmap mAvatarBitmap;
    private ProgressBar mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_for_share);
        setDefaultTitle(R.string.title_look_for_share);

        Intent intent = checkNotNull(getIntent());
        mNut = checkNotNull(intent.getParcelableExtra("nut"));
        User user = MyUserManager.getInstance().getUser();

        mQRCodeUrl = buildUrl(mNut, user);

        MyImageLoader.getNutAvatar(this, mNut, loadTarget);

        if(!TextUtils.isEmpty(mNut.uuid)){
            initView();
        }else{
            sendSyncNutMsg();
        }
    }

    /**
     * Kept in a field so the target stays reachable while Picasso loads, since Picasso does not
     * hold targets strongly.
     */
    Target loadTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mAvatarBitmap = bitmap;
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    @Override
    protected void onDestroy() {
        // Both bitmaps are owned by this screen and are recycled here, so neither may be used
        // after destruction.
        if (mAvatarBitmap != null && !mAvatarBitmap.isRecycled()) {
            mAvatarBitmap.recycle();
        }
        if (mQRBitmap != null && !mQRBitmap.isRecycled()) {
            mQRBitmap.recycle();
        }
        super.onDestroy();
    }

    private void initView() {
        // Must be set before the task runs, because onPreExecute shows it.
        mLoading = findViewById(R.id.pb_loading);

        // Skipped when buildUrl returned an empty string because the device or the user was null.
        if (!TextUtils.isEmpty(mQRCodeUrl)) {
            new CreateQRCodeTask().execute(mQRCodeUrl);
        }

        findViewById(R.id.rl_look_for_share_btn).setOnClickListener(this);

        findViewById(R.id.rl_look_for_share_btn).setVisibility(TargetUtils.isShowOfficialApp() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_look_for_share_btn:
                // Avoids showing a dialog on a finishing activity, which the fragment manager
                // would reject.
                if(isFinishing()){
                    return;
                }
                LookForShareBLDialog.newInstance()
                        .setOnTypeSelectedListener(this)
                        .show(getSupportFragmentManager());
                break;
        }
    }

    @Override
    public void onTypeResult(String key, Bundle bundle) {
        switch (key) {
            case "look_for_share_1":
                SendAuthFactory authSend = new SendAuthFactory();
                authSend.createSendAuth(this, 1)
                        .sendWebPage(mQRCodeUrl, buildWeChatTitle(mNut.name), buildWeChatDesc(mNut.name), mAvatarBitmap, false);
                break;
            case "look_for_share_2":
                sendSms(buildShareContent(mNut.name, mQRCodeUrl));
                break;
            case "look_for_share_3":
                sendEmail(buildShareEmailTitle(mNut.name), buildShareContent(mNut.name, mQRCodeUrl));
                break;
        }
    }

    private String buildWeChatTitle(String nutName) {
        if (TextUtils.isEmpty(nutName)) {
            return "";
        }
        return getString(R.string.look_for_share_content_title, nutName);
    }

    private String buildWeChatDesc(String nutName) {
        if (TextUtils.isEmpty(nutName)) {
            return "";
        }
        return getString(R.string.look_for_share_wechat_desc, nutName);
    }

    private String buildShareEmailTitle(String nutName) {
        if (TextUtils.isEmpty(nutName)) {
            return "";
        }
        return getString(R.string.look_for_share_content_title, nutName);
    }

    /**
     * Returns an empty string unless both the name and the URL are present; sendSms and sendEmail
     * then do nothing.
     */
    private String buildShareContent(String nutName, String url) {
        if (TextUtils.isEmpty(nutName) || TextUtils.isEmpty(url)) {
            return "";
        }
        return getString(R.string.look_for_share_content, nutName, url);
    }

    private void sendSms(String smsContent) {
        if (TextUtils.isEmpty(smsContent)) {
            return;
        }

        try {
            // 默认短信应用
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, smsContent);

            // 有默认短信应用时直接使用，否则由系统选择
            if (defaultSmsPackageName != null)
            {
                intent.setPackage(defaultSmsPackageName);
            }

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendEmail(String title, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            // A missing email handler shows a toast, and any other failure is only logged.
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException e) {
                ToastUtils.show(this, R.string.dmsg_share_email_fail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构造拼接 Url
     *
     * @param nut
     * @param user
     */
    private String buildUrl(Nut nut, User user) {

        String url = "";
        if (nut != null && user != null) {
            long timestamp = CalendarUtils.getTimestamp();

            // The hmac field is the hex SHA-1 of the user uuid, the device uuid and the timestamp
            // joined without separators. For example, "u1", "n1" and 42 are hashed as "u1n142".
            // The same timestamp is sent in plain form so the two can be checked together.
            url = Config.H5_HOSTS + "articleShare?articleUUID=" + nut.uuid
                    + "&hmac=" + sha1Hex(user.uuid + nut.uuid + timestamp)
                    + "&timestamp=" + timestamp
                    + "&app=" + TargetUtils.shareLinkAppName();
        }

        return url;
    }

    /*
     * 生成二维码图片，边长为屏幕短边的 7/8
     */
    private Bitmap createQrCode(String content) {

        // This intent is not started; it only carries the format, type and data settings to
        // QRCodeEncoder.
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.ENCODE");
        intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_DATA", content);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point displaySize = new Point();
        display.getSize(displaySize);

        // On a 1080 by 1920 screen, the shorter side is 1080, so the code is 1080 * 7 / 8 = 945
        // pixels wide.
        int width = displaySize.x >= displaySize.y ? displaySize.y : displaySize.x;
        int size = width * 7 / 8;

        try {
            QRCodeEncoder encoder = new QRCodeEncoder(this, intent, size, true);
            return encoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // On an encoding error, null is returned, and onPostExecute then sets an empty image.
        return null;
    }

    private String sha1Hex(String str) {
        // 生成Hash值
        byte[] hashValue = GeneralUtil.sha1(str);
        return GeneralUtil.bytesToHex(hashValue);
    }

    class CreateQRCodeTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Encoding runs off the main thread; only the first argument is used.
            return createQrCode(strings[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mLoading.setVisibility(View.GONE);
            // Keeps the bitmap so onDestroy can recycle it.
            mQRBitmap = bitmap;
            ((ImageView) findViewById(R.id.iv_qr_code)).setImageBitmap(mQRBitmap);
        }
    }
}
