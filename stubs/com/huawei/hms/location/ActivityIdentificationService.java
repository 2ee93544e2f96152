// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): accepts activity
// identification requests; the results come from standin.location.ActivityFeed when the driver
// gives them.
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

import standin.location.ActivityFeed;

public class ActivityIdentificationService {
    public Task<Void> createActivityIdentificationUpdates(long intervalMillis, PendingIntent pendingIntent) {
        ActivityFeed.register(pendingIntent);
        return new Task<>(null, null);
    }

    public Task<Void> deleteActivityIdentificationUpdates(PendingIntent pendingIntent) {
        ActivityFeed.unregister(pendingIntent);
        return new Task<>(null, null);
    }
}
