/*
 * Reports whether the system location switch is on, using LocationManagerCompat so the check works
 * across API levels.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public class GPSUtils {

    private GPSUtils() {

    }

    /** 系统定位服务是否打开(不含权限). */
    public static boolean isEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as off.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
