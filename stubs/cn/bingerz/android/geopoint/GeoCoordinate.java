// Stand-in for cn.bingerz.android.geopoint (not served): a point in degrees.
package cn.bingerz.android.geopoint;

public class GeoCoordinate {
    final double mLatitude;
    final double mLongitude;

    public GeoCoordinate(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }
}
