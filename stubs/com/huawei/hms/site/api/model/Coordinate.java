// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): a point in degrees.
package com.huawei.hms.site.api.model;

public class Coordinate {
    private final double mLat;
    private final double mLng;

    public Coordinate(double lat, double lng) {
        mLat = lat;
        mLng = lng;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }
}
