// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): the entry points, handing
// on to Android's LocationManager.
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {
    private static GeofenceService sGeofenceService;

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** One service per process, as the system's fence service is one. */
    public static synchronized GeofenceService getGeofenceService(Context context) {
        if (sGeofenceService == null) {
            sGeofenceService = new GeofenceService(context.getApplicationContext());
        }
        return sGeofenceService;
    }
}
