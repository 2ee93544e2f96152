// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): a fix with its city.
package com.huawei.hms.location;

import android.location.Location;

public class HWLocation extends Location {
    private final String mCity;

    HWLocation(Location location, String city) {
        super(location);
        mCity = city;
    }

    public String getCity() {
        return mCity;
    }
}
