// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): activity identification.
package com.huawei.hms.location;

import android.content.Context;

public class ActivityIdentification {
    public static ActivityIdentificationService getService(Context context) {
        return new ActivityIdentificationService();
    }
}
