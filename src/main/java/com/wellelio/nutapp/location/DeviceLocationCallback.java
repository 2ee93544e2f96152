/*
 * Single-method callback through which DeviceLocationManager delivers location fixes.
 */
package com.wellelio.nutapp.location;

import android.location.Location;

public interface DeviceLocationCallback {
    void onLocationResult(Location location);
}
