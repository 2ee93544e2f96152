// Stand-in for HMS Push Kit (com.huawei.hms.push, not served): a data message.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String mData;

    public RemoteMessage(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
