package com.wellelio.nutapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.SdkBuildFlavorUtils;
import com.wellelio.nutapp.UIBuildFlavorUtils;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.Calendar;

/**
 * 欢迎页，判断隐私协议和引导页是否显示
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Holds the one-second delayed navigation task so that onDestroy can cancel it.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // When this screen is launched into a task that already has activities, it finishes at
        // once without scheduling navigation, so the existing screens stay in front.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        initView();
    }

    public void initView() {
        TextView tvVersion = findViewById(R.id.tv_welcome_version);
        StringBuilder sb = new StringBuilder();
        // For example, version name "1.2.0" and code 12 give "<app name> v1.2.0(12)".
        sb.append(getString(R.string.app_name)).append(" v").append(getAppVersion());
        tvVersion.setText(sb.toString());
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        TextView tvCopyright = findViewById(R.id.tv_welcome_copyright);
        tvCopyright.setText(getString(R.string.about_copyright_reserved, year));
        handler = new Handler(getMainLooper());
        handler.postDelayed(this::prepareGoActivity, 1000);
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // A null token removes every pending callback, so a destroyed activity never runs
            // prepareGoActivity or starts another screen.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private String getAppVersion() {
        return GeneralUtil.getAppVersionName() + "(" + GeneralUtil.getAppVersionCode() + ")";
    }

    /**
     * 准备跳转下一页时确定是否需要弹隐私协议对话框
     */
    private void prepareGoActivity(){
        // Consent is only asked for when the region check passes and the current privacy version
        // key is not yet stored as true; otherwise navigation continues and the location SDK is
        // told about privacy directly.
        if(GeneralUtil.isChina(WelcomeActivity.this) && !isShowPrivacy(getPrivacyVersion())){
            showPrivacyDialog();
        }else{
            goActivity();
            SdkBuildFlavorUtils.aMapLocationUpdatePrivacy(WelcomeActivity.this);
        }
    }

    /**
     * 跳转到下一页
     */
    public void goActivity(){
        Intent intent = new Intent();
        // isShowGuide returns true once the guide for that version has been recorded, so this
        // branch runs for a guide version never seen before; an empty version is never stored, so
        // it leads to the guide on every launch.
        if(!isShowGuide(UIBuildFlavorUtils.getGuidePageVersion())){
            // A logged-in user who had seen the previous guide version is logged out before the
            // new guide is shown.
            if(isShowGuide(UIBuildFlavorUtils.getGuidePageOldVersion()) && MyUserManager.getInstance().isLogin()){
                //如果登录用户，就清除用户
                MyUserManager.getInstance().clearUser();
            }
            // The version is recorded before the guide opens, so the next launch goes straight to
            // MainActivity.
            setShowedGuide(UIBuildFlavorUtils.getGuidePageVersion());
            intent.setClass(this, GuidePageActivity.class);
        } else {
            intent.setClass(this, MainActivity.class);
        }
        startActivityCompat(intent);
        finish();
    }

    /**
     * 设置是否已经显示过引导页
     */
    public void setShowedGuide(String version){
        if(TextUtils.isEmpty(version)){
            return;
        }
        // Each guide version is its own boolean key, so a new version string starts unseen while
        // older keys stay in the file.
        SharedPreferences preferences = getSharedPreferences("guide_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(version, true);
        editor.apply();
    }

    /**
     * 是否已显示过引导页
     */
    public boolean isShowGuide(String version){
        if(TextUtils.isEmpty(version)){
            return false;
        }
        SharedPreferences preferences = getSharedPreferences("guide_prefs", MODE_PRIVATE);
        return preferences.getBoolean(version, false);
    }

    /**
     * 设置是否已经显示过隐私协议
     */
    public void setShowedPrivacy(String version){
        if(TextUtils.isEmpty(version)){
            return;
        }
        SharedPreferences preferences = getSharedPreferences("privacy_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(version, true);
        editor.apply();
    }

    /**
     * 是否已显示过隐私协议
     */
    public boolean isShowPrivacy(String version){
        if(TextUtils.isEmpty(version)){
            return false;
        }
        SharedPreferences preferences = getSharedPreferences("privacy_prefs", MODE_PRIVATE);
        return preferences.getBoolean(version, false);
    }

    /**
     * 显示隐私协议对话框
     */
    private void showPrivacyDialog() {
        final String appName = getString(R.string.app_name);
        String tips = "感谢您信任并使用" + appName + "！\n" +
                "我们根据最新法律要求，更新了隐私政策，特地向您推送本提示。您可以阅读我们完整的《%1使用条款%1》" +
                "与《%2隐私协议%2》了解我们的承诺。特向您说明如下：\n" +
                "1.基于您的明示授权，我们可能会获取您的蓝牙、定位 " +
                "（为您提供查找设备）等信息，您有权拒绝或取消授权；\n" +
                "2.未经您同意，我们不会从第三方处获取、共事或向其提供您的信息;\n" +
                "3.您可以查询、更正、删除您的个人信息。\n" +
                "您点击“同意并使用”表示您已阅读完毕并同意使用条款与隐私协议的全部内容，您可以" +
                "选择“不同意并退出”" + appName + "将无法为您提供服务。";
        // Splitting on a marker gives the text before it, the marked phrase and the rest, so index
        // 1 is the phrase between the pair of markers.
        String agree = tips.split("%1")[1];
        String privacy = tips.split("%2")[1];
        tips = tips.replace("%1", "").replace("%2", "");
        // The markers are removed first so that these indexes match the displayed text; indexOf
        // takes the first occurrence, so each marked phrase must appear before any repeat of it
        // later in the text.
        int agreeIndex = tips.indexOf(agree);
        int privacyIndex = tips.indexOf(privacy);

        SpannableString ss = new SpannableString(tips);
        ss.setSpan(new ForegroundColorSpan(getResColor(R.color.c6)), agreeIndex, agreeIndex + agree.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResColor(R.color.c6)), privacyIndex, privacyIndex + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new MyClickableSpan(Config.URL_USE_CLAUSE), agreeIndex, agreeIndex + agree.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new MyClickableSpan(Config.URL_PRIVACY_AGREEMENT), privacyIndex, privacyIndex + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle("温馨提示");
        builder.setTips(ss);
        builder.setCancelable(false);
        builder.setCancelableOutside(false);
        builder.setEnableHyperlink(true);
        builder.setNegativeButton("不同意并退出", new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                // Refusing stores no privacy version, so the dialog appears again on the next
                // launch.
                PrefUtils.setPrivacyAuthorized(WelcomeActivity.this, false);
                WelcomeActivity.this.finish();
            }
        });
        builder.setPositiveButton("同意并使用", new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                // The version key is stored before goActivity, which finishes this activity, so
                // later launches skip the dialog.
                WelcomeActivity.this.setShowedPrivacy(getPrivacyVersion());
                // 同意隐私协议
                PrefUtils.setPrivacyAuthorized(WelcomeActivity.this, true);
                NutTrackerApplication.getInstance().getStatsApi().preInitStats(WelcomeActivity.this);
                SdkBuildFlavorUtils.aMapLocationUpdatePrivacy(WelcomeActivity.this);
                goActivity();
            }
        });
        builder.create().show(this);
    }

    public static String getPrivacyVersion() {
        // Acts as the key in "privacy_prefs"; changing this string makes every user see the
        // consent dialog again.
        return "WelcomeActivity2";
    }

    /**
     * 自定义点击事件，点击打开相应的网页详情
     */
    private class MyClickableSpan extends ClickableSpan{
        private String url;

        MyClickableSpan(String url){
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass is not called, so the default link colour and underline are not
            // applied; the colour comes from the ForegroundColorSpan set over the same range.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(WelcomeActivity.this, JumpWebViewActivity.class);
            // The target page reads the address from the "URL" extra.
            intent.putExtra("URL", url);
            pushActivity(intent);
        }
    }
}
