// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): fused location, handed on
// to Android's LocationManager. Every enabled provider feeds the request, whatever its priority, and
// each fix comes back as one LocationResult whose city the platform Geocoder gives.
package com.huawei.hms.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This stub always succeeds with an empty availability and checks nothing, whereas the
     * library's result reports whether location is available.
     */
    public Task<LocationAvailability> getLocationAvailability() {
        return new Task<>(new LocationAvailability(), null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        removeLocationUpdates(callback);
        final int[] left = {request.mNumUpdates};
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (left[0] <= 0) {
                    return;
                }
                if (--left[0] == 0) {
                    removeLocationUpdates(callback);
                }
                HWLocation hwLocation = new HWLocation(location, getCity(location));
                callback.onLocationResult(new LocationResult(Collections.singletonList(hwLocation)));
            }
        };
        mListeners.put(callback, listener);
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    mLocationManager.requestLocationUpdates(provider, request.mInterval, 0f, listener, looper);
                }
            }
        } catch (SecurityException e) {
            removeLocationUpdates(callback);
            return new Task<>(null, e);
        }
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return new Task<>(null, null);
    }

    private String getCity(Location location) {
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
