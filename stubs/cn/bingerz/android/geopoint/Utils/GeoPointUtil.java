// Stand-in for cn.bingerz.android.geopoint (not served): conversion between WGS-84 (GPS) and GCJ-02
// (the datum of maps in China), with the published GCJ-02 offset formula on the Krasovsky ellipsoid.
// Arrays are {latitude, longitude}.
package cn.bingerz.android.geopoint.Utils;

public class GeoPointUtil {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static double[] WGS84ToGCJ02(double latitude, double longitude) {
        double[] offset = offset(latitude, longitude);
        return new double[]{latitude + offset[0], longitude + offset[1]};
    }

    /** The inverse, taking the offset at the GCJ-02 point (off by a few metres at most). */
    public static double[] GCJ02ToWGS84(double latitude, double longitude) {
        double[] offset = offset(latitude, longitude);
        return new double[]{latitude - offset[0], longitude - offset[1]};
    }

    /** {dLatitude, dLongitude} in degrees that GCJ-02 adds at a WGS-84 point. */
    private static double[] offset(double latitude, double longitude) {
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + wave(x, y, true);
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + wave(x, y, false);
        double radLat = Math.toRadians(latitude);
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

    private static double wave(double x, double y, boolean latitude) {
        double v = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        if (latitude) {
            v += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
            v += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        } else {
            v += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
            v += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        }
        return v;
    }
}
