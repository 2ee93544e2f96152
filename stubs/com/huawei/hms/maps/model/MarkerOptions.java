// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): what a new marker holds.
package com.huawei.hms.maps.model;

public class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    /** Where the icon hangs from; the stand-in draws nothing, so it is not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
