// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): a circle on the map.
package com.huawei.hms.maps.model;

import java.util.List;

public class Circle {
    private final LatLng mCenter;
    private final List<Circle> mOwner;
    private double mRadius;

    /** Made by the map, which keeps its circles in owner. */
    public Circle(CircleOptions options, List<Circle> owner) {
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mOwner = owner;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
