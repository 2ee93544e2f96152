/*
 * Builds the About screen. initView makes this activity the click listener for each row and hides
 * rows according to SdkBuildFlavorUtils and TargetUtils flags. onClick then sends each row id to
 * one of these: a web page, a markdown asset, the contact list, a mini program, the store page or
 * an update check. The name-and-version line is first set from the current user's test flag, and
 * after that each tap on the icon switches it, using the shared tap counter. Web pages open in
 * JumpWebViewActivity with a "URL" extra, and the release note opens in MarkdownActivity with an
 * asset name.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.SdkBuildFlavorUtils;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.share.WechatShareUtils;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.Calendar;
import java.util.Locale;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Counts taps on the about icon. Only whether it is odd or even matters, since that decides
     * which version format onClick shows next.
     */
    private int mClickIconCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setDefaultTitle(R.string.more_list_about);
        initView();
    }

    public void initView() {
        findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);
        findViewById(R.id.tv_use_clause).setOnClickListener(this);
        findViewById(R.id.tv_release_note).setOnClickListener(this);
        // The score row and its divider are shown only when the flavor check passes. Otherwise
        // both are set to GONE, so they take no space in the layout.
        if (SdkBuildFlavorUtils.showReviewAppInAboutUs()) {
            findViewById(R.id.view_divider_score).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_score).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_score).setOnClickListener(this);
        } else {
            findViewById(R.id.view_divider_score).setVisibility(View.GONE);
            findViewById(R.id.tv_score).setVisibility(View.GONE);
            findViewById(R.id.tv_score).setOnClickListener(this);
        }
        findViewById(R.id.tv_wechat_miniprogram).setOnClickListener(this);
        findViewById(R.id.tv_contact_us).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        // When update checking is disabled, the row is hidden and never gets a listener, so the
        // tv_new_version case in onClick cannot run.
        if (TargetUtils.isEnableCheckUpdate())
            findViewById(R.id.tv_new_version).setOnClickListener(this);
        else findViewById(R.id.tv_new_version).setVisibility(View.GONE);
        findViewById(R.id.iv_about_icon).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_about_name_and_version)).setText(String.format("%s %s", getString(R.string.app_name), getAppVersion(MyUserManager.getInstance().isTestUser())));
        // The year is read from the device clock when the screen is created and passed as the
        // format argument of the about_copyright_reserved string.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ((TextView) findViewById(R.id.tv_about_copyright)).setText(getString(R.string.about_copyright_reserved, year));
        // These four rows are hidden together when the official-app flag is off. For release notes
        // and contact us, onClick still checks each row's own flag.
        if (!TargetUtils.isShowOfficialApp()) {
            findViewById(R.id.tv_release_note).setVisibility(View.GONE);
            findViewById(R.id.tv_wechat_miniprogram).setVisibility(View.GONE);
            findViewById(R.id.tv_contact_us).setVisibility(View.GONE);
            findViewById(R.id.tv_feedback).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_about_icon: {
                // The count is incremented before the odd/even test. The first tap makes it 1
                // (odd) and shows the form with the version code, the second makes it 2 and shows
                // the plain name, and so on. This alternation does not depend on which form the
                // test-user flag chose at start.
                String versionNumber = ++mClickIconCount % 2 == 0 ? getAppVersion(false) : getAppVersion(true);
                ((TextView) findViewById(R.id.tv_about_name_and_version)).setText(String.format("%s %s", getString(R.string.app_name), versionNumber));
                break;
            }
            case R.id.tv_release_note: {
                if (TargetUtils.isShowReleaseNotes()) {
                    showReleaseNote();
                }
                break;
            }
            case R.id.tv_contact_us: {
                if(TargetUtils.isShowContactUs()) {
                    intent = new Intent(this, ContactUsActivity.class);
                    showActivity(intent);
                }
                break;
            }

            case R.id.tv_wechat_miniprogram: {
                // If this build or device cannot launch the mini program, a warning toast is shown
                // instead.
                if(TargetUtils.isEnableWXMiniProgram(this)) {
                    String path = WechatShareUtils.MP_HOME_PATH;
                    WechatShareUtils.launchMiniProgram(this, path);
                } else {
                    ToastUtils.showWarn(this, R.string.error_version_does_not_support);
                }
                break;
            }

            case R.id.tv_feedback: {
                // Feedback needs a valid token. The web URL is the feedback base URL with the
                // user's access token appended directly.
                if (checkUserTokenValid()) {
                    intent = new Intent();
                    intent.setClass(this, JumpWebViewActivity.class);
                    User user = MyUserManager.getInstance().getUser();
                    String url;
                    // With no user, no "URL" extra is added, but JumpWebViewActivity is still
                    // started.
                    if (user != null) {
                        url = Config.URL_NEW_FEEDBACK + user.accessToken;
                        intent.putExtra("URL", url);
                    }
                    showActivity(intent);
                }
                break;
            }

            case R.id.tv_privacy_agreement: {
                intent = new Intent();
                intent.setClass(this, JumpWebViewActivity.class);
                intent.putExtra("URL", Config.URL_PRIVACY_AGREEMENT);
                showActivity(intent);
                break;
            }
            case R.id.tv_use_clause: {
                intent = new Intent();
                intent.setClass(this, JumpWebViewActivity.class);
                intent.putExtra("URL", Config.URL_USE_CLAUSE);
                showActivity(intent);
                break;
            }
            case R.id.tv_score: {
               GeneralUtil.openNutAppStoreDetail(this);
                break;
            }
            case R.id.tv_new_version: {
                // Passes true to the base-class update check.
                executeCheckAppNewVersion(true);
                break;
            }
        }
    }

    /**
     * Chooses the release-note asset by language: "releaseNoteCN.md" when GeneralUtil.isChinese is
     * true, otherwise "releaseNoteEN.md". It then opens that asset in MarkdownActivity under the
     * release-note title.
     */
    private void showReleaseNote() {
        String assetResNamePrefix = "releaseNote";
        String language = "CN";
        String languageSuffix = ".md";
        if (!GeneralUtil.isChinese(this)) {
            language = "EN";
        }
        // Locale.CHINA does not change the output here, because the pattern has only %s fields.
        String assetResName = String.format(Locale.CHINA, "%s%s%s", assetResNamePrefix, language, languageSuffix);
        Intent intent = new Intent(this, MarkdownActivity.class);
        intent.putExtra("title_name", getString(R.string.about_list_release_note));
        intent.putExtra("asset_res_name", assetResName);
        showActivity(intent);
    }

    /**
     * Returns either the plain version name, or the name followed by the code in parentheses. For
     * example, a name of 2.3.1 and a code of 231 give "2.3.1(231)".
     */
    private String getAppVersion(boolean test) {
        StringBuilder sb = new StringBuilder();
        if (test) {
            sb.append(GeneralUtil.getAppVersionName());
            sb.append( "(");
            sb.append(GeneralUtil.getAppVersionCode());
            sb.append(")");
            return sb.toString();
        } else {
            return GeneralUtil.getAppVersionName();
        }
    }
}
