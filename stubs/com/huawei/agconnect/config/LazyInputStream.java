// Stand-in for AppGallery Connect core (com.huawei.agconnect, not served): a config file that is
// opened only when it is read.
package com.huawei.agconnect.config;

import android.content.Context;

import java.io.InputStream;

public abstract class LazyInputStream {
    public LazyInputStream(Context context) {
    }

    public abstract InputStream get(Context context);
}
