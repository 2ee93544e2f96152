// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk, not served): a pushed message.
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {
    private final String mContent;
    private final Map<String, String> mExtra;

    MiPushMessage(String content, Map<String, String> extra) {
        mContent = content;
        mExtra = extra;
    }

    public String getContent() {
        return mContent;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }
}
