/*
 * Shows a web page in an embedded WebView for the URL passed in the launching intent under "URL".
 * It picks the screen title from whichever known path the URL contains, and for two of these paths
 * it swaps in a URL from TargetUtils. Toolbar buttons and the back key drive WebView history. The
 * inner client times each page: onPageStarted stamps mStartTime and onPageFinished passes it to
 * statsVisitUrlEvent, which logs a visit event. When a certificate check fails, the client asks
 * the user in a dialog whether to cancel or continue the load.
 */
package com.wellelio.nutapp.ui.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class JumpWebViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null when the intent carries no URL, because onCreate returns before the view lookup;
     * onBackPressed checks for that.
     */
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mUrl;
    private long mStartTime;//浏览url时开始的时间戳，单位毫秒

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jump_web);
        setDefaultTitle(R.string.app_name);

        Intent intent = checkNotNull(getIntent());
        mUrl = intent.getStringExtra("URL");
        // With no URL only the app-name title is set and no WebView setup or button listener runs,
        // so onClick can never be reached with a null mWebView.
        if (TextUtils.isEmpty(mUrl)) return;

        // The checks run in order and the first match wins, so a URL containing several of these
        // paths gets the earliest title; a URL matching none keeps the app-name title.
        if (mUrl.contains(Config.URL_INTRODUCTION)) {
            setDefaultTitle(R.string.more_list_features);
        } else if (mUrl.contains(Config.URL_BIND_INTRODUCTION)) {
            setDefaultTitle(R.string.bind_guide_title);
        } else if (mUrl.contains(Config.URL_USE_CLAUSE)) {
            setDefaultTitle(R.string.use_clause);
            // The terms and privacy branches discard the passed URL and load the one from
            // TargetUtils instead; the other branches keep it.
            mUrl = TargetUtils.serviceTermsUrl();
        } else if (mUrl.contains(Config.URL_PRIVACY_AGREEMENT)) {
            setDefaultTitle(R.string.privacy_agreement);
            mUrl = TargetUtils.privacyPolicyUrl();
        } else if (mUrl.contains(Config.URL_FEEDBACK)) {
            setDefaultTitle(R.string.about_list_feedback);
        } else if (mUrl.contains(Config.URL_OPEN_PERMISSION)) {
            setDefaultTitle(R.string.permission_setting_title);
        } else if (mUrl.contains("/feedback?content=") || mUrl.contains("/app/doctor?content=")) {
            setDefaultTitle(R.string.app_setting_nut_doctor);
        }

        mWebView = findViewById(R.id.wv_jump);
        mProgressBar = findViewById(R.id.pb_jump);

        WebSettings websettings = mWebView.getSettings();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // JavaScript, DOM storage and the user agent from GeneralUtil are set before loadUrl, so
        // the first request already uses them.
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setUserAgentString(GeneralUtil.getUserAgent());
        mWebView.loadUrl(mUrl);
        mWebView.setWebViewClient(new MyWebViewClient());

        websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        findViewById(R.id.iv_recede).setOnClickListener(this);
        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_refresh).setOnClickListener(this);
        findViewById(R.id.iv_stop).setOnClickListener(this);


        // Seeds the load timer; each later onPageStarted overwrites it, so statsVisitUrlEvent
        // measures from the latest page start.
        mStartTime = CalendarUtils.getTimestampInMillis();
    }


    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and only leaves the activity when there is no
        // earlier page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Each of the four buttons maps to one WebView history or load call; ids other than these
        // are ignored.
        switch (view.getId()) {
            case R.id.iv_recede:
                mWebView.goBack();
                break;
            case R.id.iv_next:
                mWebView.goForward();
                break;
            case R.id.iv_refresh:
                mWebView.reload();
                break;
            case R.id.iv_stop:
                mWebView.stopLoading();
                break;
            default:
                break;

        }

    }

    /**
     * Shares mStartTime and mProgressBar with the activity; a page's start and finish callbacks
     * bracket the time span reported for it.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mStartTime = CalendarUtils.getTimestampInMillis();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Nothing here shows the bar again, so after the first finished page it stays hidden.
            mProgressBar.setVisibility(View.GONE);
            statsVisitUrlEvent(url, mStartTime);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning the superclass result lets the WebView open links itself rather than
            // handing them to another app.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The string form is the older callback; like the request form it defers to the
            // superclass.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load stays paused until one dialog button calls cancel or proceed on the
            // handler.
            BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(JumpWebViewActivity.this);
            // Stays empty when the current URL cannot be parsed, so the message then names no
            // host.
            String domain = "";
            try {
                // A null current URL also ends in MalformedURLException, leaving domain empty.
                URL url = new URL(mWebView.getUrl());
                domain = url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            builder.setMessage(getString(R.string.dmsg_unsafe_url, domain));
            builder.setNegativeButton(R.string.dbtn_cancel, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setPositiveButton(R.string.dbtn_continue, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    handler.proceed();
                }
            });
            BaseDialogFragment dialogFragment = builder.create();
            dialogFragment.show(JumpWebViewActivity.this);
        }
    }

    /**
     * 统计Url访问事件
     *
     * @param url
     * @param startTimeInMills
     */
    private void statsVisitUrlEvent(String url, long startTimeInMills) {
        // Pages with an empty URL are not recorded.
        if (!TextUtils.isEmpty(url)) {
            long endTimeInMills = CalendarUtils.getTimestampInMillis();
            Map<String, String> valueMap = new HashMap<>();
            valueMap.put("key_webview_url", url);
            long diff = endTimeInMills - startTimeInMills;
            // Only spans above 0 and up to 60,000 ms are logged: started at 10,000 and finished at
            // 13,500 gives 3,500 ms and is sent, while a zero or negative span, or one of 60,001
            // ms, is dropped.
            if (diff > 0 && diff <= 60 * 1000) {
                // URLs containing the fixed host fragment count as event_visit_html, all others as
                // event_visit_h5.
                String eventName = url.contains("html.vendor.example") ? "event_visit_html" : "event_visit_h5";
                // The event carries the URL under key_webview_url together with both timestamps.
                NutTrackerApplication.getInstance().getStatsApi().logEvent(eventName, valueMap, startTimeInMills, endTimeInMills);
            }
        }
    }
}
