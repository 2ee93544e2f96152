// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): which controls the map shows; the
// stand-in draws none.
package com.huawei.hms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
