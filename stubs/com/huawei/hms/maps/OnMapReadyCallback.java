// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): told when the map can be used.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap huaweiMap);
}
