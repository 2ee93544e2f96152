// Stand-in for AppGallery Connect core (com.huawei.agconnect, not served): the app's service
// config. The overlay is kept unread, as it is lazy; no stand-in service reads the config.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
    private static final AGConnectServicesConfig sInstance = new AGConnectServicesConfig();
    private LazyInputStream mOverlay;

    public static AGConnectServicesConfig fromContext(Context context) {
        return sInstance;
    }

    public void overlayWith(LazyInputStream input) {
        mOverlay = input;
    }
}
