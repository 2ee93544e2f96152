// Stand-in for vivo push (com.vivo.push, not served): a notification; its skip content is what the
// app's server sent.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private final String mSkipContent;

    public UPSNotificationMessage(String skipContent) {
        mSkipContent = skipContent;
    }

    public String getSkipContent() {
        return mSkipContent;
    }
}
