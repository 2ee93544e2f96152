// Stand-in for HMS Push Kit (com.huawei.hms.aaid, not served): the push token, asked of
// standin.push.PushCloud (the vendor's server stand-in).
package com.huawei.hms.aaid;

import android.content.Context;

import standin.push.PushCloud;

public class HmsInstanceId {
    private static final HmsInstanceId sInstance = new HmsInstanceId();

    public static HmsInstanceId getInstance(Context context) {
        return sInstance;
    }

    public String getToken(String appId, String scope) {
        return PushCloud.register(PushCloud.HUAWEI);
    }

    public void deleteToken(String appId, String scope) {
        PushCloud.unregister(PushCloud.HUAWEI);
    }
}
