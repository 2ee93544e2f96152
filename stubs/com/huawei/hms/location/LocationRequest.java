// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): a location request. The
// stand-in client asks every enabled provider, so the priority is taken and not kept.
package com.huawei.hms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int mNumUpdates = Integer.MAX_VALUE;
    long mInterval;

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public LocationRequest setInterval(long interval) {
        mInterval = interval;
        return this;
    }
}
