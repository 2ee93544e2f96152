// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): SDK set-up; the stand-in map needs
// neither a service nor a key.
package com.huawei.hms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {
    }

    public static void setApiKey(String apiKey) {
    }
}
