// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): the point whose address is
// looked up.
package com.huawei.hms.site.api.model;

public class ReverseGeocodeRequest {
    private Coordinate mLocation;

    public Coordinate getLocation() {
        return mLocation;
    }

    public void setLocation(Coordinate location) {
        mLocation = location;
    }
}
