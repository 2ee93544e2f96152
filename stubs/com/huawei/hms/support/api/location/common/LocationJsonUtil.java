// Stand-in for the HMS Location Kit (not served): converts an HMS fix to an Android Location.
package com.huawei.hms.support.api.location.common;

import android.location.Location;

import com.huawei.hms.location.HWLocation;

public class LocationJsonUtil {
    public static Location convertLocation(HWLocation hwLocation) {
        return hwLocation == null ? null : new Location(hwLocation);
    }
}
