// Stand-in for cn.bingerz.android.fastlocation (not served): location from Android's
// LocationManager. A request asks the first enabled provider of its preset; the listener gets each
// fix (only the first when once), or null at once when no provider of the preset is enabled.
package cn.bingerz.android.fastlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import cn.bingerz.android.fastlocation.location.LocationParams;

public class FastLocation {
    private final LocationManager mLocationManager;
    private LocationListener mListener;

    public FastLocation(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocation(final boolean once, LocationParams params, final LocationResultListener listener) {
        removeLocationUpdates();
        for (String provider : params.getProviders()) {
            if (mLocationManager.isProviderEnabled(provider)) {
                mListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (once) {
                            removeLocationUpdates();
                        }
                        listener.onResult(location);
                    }
                };
                mLocationManager.requestLocationUpdates(provider, 0, 0f, mListener, Looper.getMainLooper());
                return;
            }
        }
        listener.onResult(null);
    }

    /** The newest last-known fix of the enabled providers, or null. */
    public void getLastKnowLocation(LocationResultListener listener) {
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        listener.onResult(best);
    }

    public void removeLocationUpdates() {
        if (mListener != null) {
            mLocationManager.removeUpdates(mListener);
            mListener = null;
        }
    }

    public boolean isRequesting() {
        return mListener != null;
    }
}
