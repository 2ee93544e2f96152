// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): how the my-location dot looks;
// the stand-in draws nothing, so the icon is not kept.
package com.huawei.hms.maps.model;

public class MyLocationStyle {
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }
}
