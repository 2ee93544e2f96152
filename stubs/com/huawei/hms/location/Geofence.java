// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): a round geofence.
package com.huawei.hms.location;

import android.location.Location;

public interface Geofence {
    /**
     * The HMS kit also defines a dwell conversion (4), which this stub leaves out, so its fences
     * know only enter and exit.
     */
    int ENTER_GEOFENCE_CONVERSION = 1;
    int EXIT_GEOFENCE_CONVERSION = 2;
    long GEOFENCE_NEVER_EXPIRE = -1L;

    String getUniqueId();

    class Builder {
        private String mUniqueId;
        private long mValidContinueTime = GEOFENCE_NEVER_EXPIRE;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mConversions;

        public Builder setUniqueId(String uniqueId) {
            mUniqueId = uniqueId;
            return this;
        }

        /** Milliseconds from when the fence is added, or GEOFENCE_NEVER_EXPIRE. */
        public Builder setValidContinueTime(long validContinueTime) {
            mValidContinueTime = validContinueTime;
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setConversions(int conversions) {
            mConversions = conversions;
            return this;
        }

        public Geofence build() {
            return new RoundGeofence(mUniqueId, mValidContinueTime, mLatitude, mLongitude, mRadius, mConversions);
        }
    }
}

/** The fence that Builder builds. */
final class RoundGeofence implements Geofence {
    final String mUniqueId;
    final long mValidContinueTime;
    final int mConversions;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    RoundGeofence(String uniqueId, long validContinueTime, double latitude, double longitude, float radius,
                  int conversions) {
        mUniqueId = uniqueId;
        mValidContinueTime = validContinueTime;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mConversions = conversions;
    }

    @Override
    public String getUniqueId() {
        return mUniqueId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= mRadius;
    }
}
