// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): the activities in an
// intent fired by standin.location.ActivityFeed.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import standin.location.ActivityFeed;

public class ActivityIdentificationResponse {
    private final List<ActivityIdentificationData> mDatas = new ArrayList<>();

    /** Null when the intent carries no activities. */
    public static ActivityIdentificationResponse getDataFromIntent(Intent intent) {
        int[] types = intent == null ? null : intent.getIntArrayExtra(ActivityFeed.EXTRA_TYPES);
        int[] possibilities = intent == null ? null : intent.getIntArrayExtra(ActivityFeed.EXTRA_POSSIBILITIES);
        if (types == null || possibilities == null) {
            return null;
        }
        ActivityIdentificationResponse response = new ActivityIdentificationResponse();
        for (int i = 0; i < types.length && i < possibilities.length; i++) {
            response.mDatas.add(new ActivityIdentificationData(types[i], possibilities[i]));
        }
        return response;
    }

    public List<ActivityIdentificationData> getActivityIdentificationDatas() {
        return mDatas;
    }
}
