// Stand-in for com.bytedance.boost_multidex (not served): multidex set-up, which only old Android
// versions need; with all classes on one class path there is nothing to install.
package com.bytedance.boost_multidex;

import android.content.Context;

public class BoostMultiDex {
    public static void install(Context context) {
    }
}
