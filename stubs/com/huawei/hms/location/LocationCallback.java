// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): location callback.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
