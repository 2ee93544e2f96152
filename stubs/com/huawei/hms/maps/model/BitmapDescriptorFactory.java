// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): makes marker images.
package com.huawei.hms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId, HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
