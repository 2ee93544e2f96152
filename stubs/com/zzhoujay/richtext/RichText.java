// Stand-in for com.zzhoujay.richtext (not served): Markdown into a TextView. commonmark-java turns
// the Markdown into HTML, and Android's Html turns that into styled text with clickable links.
// Images are not loaded, so the image settings (singleLoad, autoPlay) are taken and not kept.
package com.zzhoujay.richtext;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class RichText {
    private final String mMarkdown;

    private RichText(String markdown) {
        mMarkdown = markdown;
    }

    public static RichText fromMarkdown(String markdown) {
        return new RichText(markdown);
    }

    public RichText singleLoad(boolean singleLoad) {
        return this;
    }

    public RichText autoPlay(boolean autoPlay) {
        return this;
    }

    public void into(TextView textView) {
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(mMarkdown));
        textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
