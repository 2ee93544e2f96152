/*
 * Shows the signed-in user's avatar and name and a QR code that encodes a join-group link for that
 * user's first group. When the observed group list is non-empty, the code builds an encrypted link
 * from the first group's code and the user, then a CreateQRCodeTask renders it off the main thread
 * and posts the bitmap to the image view. An empty list instead triggers a group sync, and a later
 * list change repeats the whole path. A tappable span in the tips text opens the permission status
 * screen.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.qrcode.encode.QRCodeEncoder;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.ui.settings.PermissionStatusActivity;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.viewmodel.GroupListViewModel;

import java.util.List;

public class UserQRCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Latest rendered QR image; onPostExecute sets it and onDestroy recycles it.
     */
    private Bitmap mQRBitmap;
    private ProgressBar mLoading;
    private String mQRCodeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_qrcode);
        setDefaultTitle(R.string.title_user_qrcode);

        initView();

        subscribeGroupListVM(getGroupListVM());
    }

    @Override
    protected void onDestroy() {
        // The image view may still reference this bitmap, so it is recycled only here, when the
        // screen is going away.
        if (mQRBitmap != null && !mQRBitmap.isRecycled()) {
            mQRBitmap.recycle();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Taps anywhere on the tips view open the permission screen; the clickable span covers
        // only its highlighted part.
        switch (view.getId()) {
            case R.id.tv_open_permission_tips:
                showPermissionActivity();
                break;
        }
    }

    private void initView() {
        // Avatar and name keep their layout defaults when the user, URL or name is missing.
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.avatarUrl)) {
                CircleImageView civAvatar = findViewById(R.id.civ_avatar);
                MyImageLoader.loadUserAvatar(civAvatar, user.avatarUrl);
            }

            if (!TextUtils.isEmpty(user.name)) {
                TextView tvName = findViewById(R.id.tv_member_name);
                tvName.setText(user.name);
            }
        }

        mLoading = findViewById(R.id.pb_loading);

        // The tips resource must contain "%1" followed by text: the part after the marker becomes
        // the highlighted link. For "Tap %1here", subTips is "here", replacedTips is "Tap here"
        // and subTipsIndex is 4, so both spans cover characters 4 to 8.
        String wholeTips = getString(R.string.permission_status_open_tips);
        String subTips = wholeTips.split("%1")[1];
        String replacedTips = wholeTips.replace("%1", "");
        int subTipsIndex = replacedTips.indexOf(subTips);

        SpannableString sp = new SpannableString(replacedTips);
        sp.setSpan(new ForegroundColorSpan(getResColor(R.color.c6))
                , subTipsIndex
                , subTipsIndex + subTips.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new MyClickableSpan()
                , subTipsIndex
                , subTipsIndex + subTips.length()
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvOpenPermissionTips = findViewById(R.id.tv_open_permission_tips);
        tvOpenPermissionTips.setText(sp);
        tvOpenPermissionTips.setOnClickListener(this);
        // LinkMovementMethod is what routes taps to the ClickableSpan.
        tvOpenPermissionTips.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void subscribeGroupListVM(GroupListViewModel groupListVM) {
        if (groupListVM != null) {
            // The observer is tied to this activity's lifecycle, so it fires on each list change
            // while the screen is active.
            groupListVM.getGroups().observe(this,  new Observer<List<Group>>() {
                @Override
                public void onChanged(List<Group> groups) {
                    if (groups != null && groups.size() > 0) {
                        // Only the first group is used; a null first entry or one without a code
                        // leaves the QR image unchanged.
                        Group defGroup = groups.get(0);
                        if (defGroup != null && !TextUtils.isEmpty(defGroup.groupCode)) {
                            User user = MyUserManager.getInstance().getUser();
                            mQRCodeUrl = buildUrl(defGroup.groupCode, user);
                            if (!TextUtils.isEmpty(mQRCodeUrl)) {
                                // Each qualifying change starts a new task, and each result
                                // replaces mQRBitmap.
                                new CreateQRCodeTask().execute(mQRCodeUrl);
                            }
                        }
                    } else {
                        sendSyncGroupMsg();
                    }
                }
            });
        }
    }

    private void showPermissionActivity() {
        showActivity(new Intent(this, PermissionStatusActivity.class));
    }

    private String sha1Hex(String text) {
        byte[] bytes = GeneralUtil.sha1(text);
        return GeneralUtil.bytesToHex(bytes);
    }

    /**
     * Returns "" when there is no group code or user, which the caller treats as "no QR code". The
     * dashes are stripped from the UUID only for the encryption key input; the URL carries the
     * UUID unchanged.
     */
    private String buildUrl(String groupCode, User user) {
        if (TextUtils.isEmpty(groupCode) || user == null) {
            return "";
        }

        long timestamp = CalendarUtils.getTimestamp();
        // The expiry passed to the encryption is exactly one unit after the timestamp.
        long expired = timestamp + 1;
        byte[] encryptData = AESUtils.encryptGroupCode(user.uuid.replace("-", ""), timestamp, expired, groupCode);

        // The URL carries the encrypted bytes as hex together with the plain timestamp.
        String code = AESUtils.toHexString(encryptData);
        String url = Config.H5_HOSTS + "joinGroup?uuid=" + user.uuid
                + "&code=" + code
                + "&timestamp=" + timestamp
                + "&app=" + TargetUtils.shareLinkAppName();
        return url;
    }

    private Bitmap createQRCode(String content) {
        // The Intent is only a carrier of encode parameters for QRCodeEncoder and is never
        // started.
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.ENCODE");
        intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_DATA", content);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int codeRatio = 7;
        int codeWidthRatio = 8;
        int smallerDimension = width < height ? width : height;
        // The code side is seven eighths of the shorter screen dimension. On a 1080x1920 screen
        // that is 1080 * 7 / 8 = 945 px; multiplying first avoids losing precision to integer
        // division.
        smallerDimension = smallerDimension * codeRatio / codeWidthRatio;

        QRCodeEncoder qrCodeEncoder = null;
        Bitmap bitmap = null;
        try {
            qrCodeEncoder = new QRCodeEncoder(this,
                    intent,
                    smallerDimension,
                    true);
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            // On an encoding failure, null is returned and the image view is cleared.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Inner, non-static task: it uses the activity's views and fields directly. doInBackground
     * runs on a worker thread; onPreExecute and onPostExecute run on the main thread.
     */
    class CreateQRCodeTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first argument is used; execute always passes a single URL.
            return createQRCode(strings[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mLoading.setVisibility(View.GONE);

            mQRBitmap = bitmap;
            ImageView ivQRCode = findViewById(R.id.iv_qr_code);
            ivQRCode.setImageBitmap(mQRBitmap);
        }
    }

    private class MyClickableSpan extends ClickableSpan {

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Only underlining is switched off; the colour comes from the ForegroundColorSpan laid
            // over the same range.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NonNull View view) {
            // The view's own click listener would open the same screen again for this tap.
            view.cancelPendingInputEvents();
            Intent intent = new Intent(UserQRCodeActivity.this, PermissionStatusActivity.class);
            showActivity(intent);
        }
    }
}
