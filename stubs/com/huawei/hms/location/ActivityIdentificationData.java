// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): one identified activity.
package com.huawei.hms.location;

public class ActivityIdentificationData {
    public static final int VEHICLE = 100;
    public static final int BIKE = 101;
    public static final int FOOT = 102;
    public static final int STILL = 103;
    public static final int WALKING = 107;
    public static final int RUNNING = 108;

    private final int mIdentificationActivity;
    private final int mPossibility;

    ActivityIdentificationData(int identificationActivity, int possibility) {
        mIdentificationActivity = identificationActivity;
        mPossibility = possibility;
    }

    public int getIdentificationActivity() {
        return mIdentificationActivity;
    }

    public int getPossibility() {
        return mPossibility;
    }
}
