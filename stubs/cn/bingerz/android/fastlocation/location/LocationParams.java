// Stand-in for cn.bingerz.android.fastlocation (not served): an accuracy preset, as the providers to
// ask in order of preference.
package cn.bingerz.android.fastlocation.location;

import android.location.LocationManager;

public class LocationParams {
    public static final LocationParams HIGH_ACCURACY = new LocationParams("HIGH",
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
    public static final LocationParams MEDIUM_ACCURACY = new LocationParams("MEDIUM",
            LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
    public static final LocationParams LOW_ACCURACY = new LocationParams("LOW",
            LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);

    private final String mAccuracy;
    private final String[] mProviders;

    private LocationParams(String accuracy, String... providers) {
        mAccuracy = accuracy;
        mProviders = providers;
    }

    public String getAccuracy() {
        return mAccuracy;
    }

    public String[] getProviders() {
        return mProviders;
    }
}
