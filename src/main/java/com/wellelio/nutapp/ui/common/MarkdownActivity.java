/*
 * Renders Markdown into a single TextView, taking the title and up to two sources from the
 * launching intent. One source is an asset file read on the main thread, the other a remote URL
 * fetched on a background thread. Both paths end in setMarkdownText, so when both extras are set,
 * the URL text is applied after the asset text.
 */
package com.wellelio.nutapp.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.GeneralUtil;
import com.zzhoujay.richtext.RichText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MarkdownActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_markdown);

        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        setDefaultTitle(intent.getStringExtra("title_name"));
        String assetResName = intent.getStringExtra("asset_res_name");
        if (!TextUtils.isEmpty(assetResName)) {
            setAssetTextToTextView(assetResName);
        }
        String url = intent.getStringExtra("markdown_url");
        if (!TextUtils.isEmpty(url)) {
            setUrlTextToTextview(url);
        }
    }

    private void setMarkdownText(String text) {
        TextView textView = findViewById(R.id.tv_markdown_text);
        // Null or empty text, or a layout without the view, leaves the screen unchanged.
        if (TextUtils.isEmpty(text) || null == textView) {
            return;
        }
        RichText.fromMarkdown(text)
                .singleLoad(false)
                .autoPlay(true)
                .into(textView);
    }

    private void setAssetTextToTextView(String assetName) {
        String text = GeneralUtil.getAssetResContent(this, assetName);
        setMarkdownText(text);
    }

    private void setUrlTextToTextview(String url) {
        // Creates a fresh single-thread executor per call; shutdown right after execute still lets
        // the queued fetch finish before the thread ends.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            String text = GeneralUtil.getContentFromUrl(url);
            // The view may only be touched on the main thread, so the fetched text is posted back
            // through a main-looper handler.
            handler.post(() -> setMarkdownText(text));
        });
        executorService.shutdown();
    }
}
