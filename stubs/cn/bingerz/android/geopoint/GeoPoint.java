// Stand-in for cn.bingerz.android.geopoint (not served): where a point lies, and how far apart two
// points are.
package cn.bingerz.android.geopoint;

public class GeoPoint {
    private static final double EARTH_RADIUS_M = 6371008.8;

    /** Inside the box around mainland China, where maps use the GCJ-02 datum. */
    public static boolean insideChina(double latitude, double longitude) {
        return latitude >= 0.8293 && latitude <= 55.8271 && longitude >= 72.004 && longitude <= 137.8347;
    }

    /** Great-circle distance in metres (haversine). */
    public static double distance(GeoCoordinate from, GeoCoordinate to) {
        double dLat = Math.toRadians(to.mLatitude - from.mLatitude);
        double dLng = Math.toRadians(to.mLongitude - from.mLongitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from.mLatitude))
                * Math.cos(Math.toRadians(to.mLatitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
