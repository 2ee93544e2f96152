// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): what a new circle holds. The
// stand-in draws nothing, so colours and stroke width are taken and not kept.
package com.huawei.hms.maps.model;

public class CircleOptions {
    LatLng mCenter;
    double mRadius;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
