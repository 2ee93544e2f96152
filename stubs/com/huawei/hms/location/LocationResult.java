// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): the fixes of one update.
package com.huawei.hms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {
    private final List<HWLocation> mLocations;

    LocationResult(List<HWLocation> locations) {
        mLocations = locations;
    }

    public List<Location> getLocations() {
        return new ArrayList<Location>(mLocations);
    }

    public List<HWLocation> getHWLocationList() {
        return mLocations;
    }
}
