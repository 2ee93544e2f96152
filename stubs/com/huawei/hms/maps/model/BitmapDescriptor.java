// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): a marker image (a drawable
// resource, or the default pin in a hue).
package com.huawei.hms.maps.model;

public class BitmapDescriptor {
    final int mResId;
    final float mHue;

    BitmapDescriptor(int resId, float hue) {
        mResId = resId;
        mHue = hue;
    }
}
