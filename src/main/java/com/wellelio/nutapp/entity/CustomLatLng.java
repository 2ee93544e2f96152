package com.wellelio.nutapp.entity;

import cn.bingerz.android.geopoint.GeoPoint;
import cn.bingerz.android.geopoint.Utils.GeoPointUtil;

/**
 * A coordinate that the map fragments pass around. isMapCoordinate is true when it came from the
 * map itself (clicks, markers, camera), which inside China is in GCJ-02; otherwise it is WGS-84
 * as the location providers and the server give it.
 */
public class CustomLatLng {

    private final boolean isMapCoordinate;
    private final double latitude;
    private final double longitude;

    public CustomLatLng(double latitude, double longitude) {
        this(false, latitude, longitude);
    }

    public CustomLatLng(boolean isMapCoordinate, double latitude, double longitude) {
        this.isMapCoordinate = isMapCoordinate;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * 0,0 counts as no coordinate, as in Position.isValid().
     */
    public boolean isValid() {
        return latitude != 0.0 && longitude != 0.0;
    }

    /**
     * The coordinate to draw on the map: a WGS-84 point inside China is moved to GCJ-02, anything
     * else is returned as it is.
     */
    public CustomLatLng latLng2Map() {
        if (isMapCoordinate || !GeoPoint.insideChina(latitude, longitude)) {
            return this;
        }
        double[] gcj02 = GeoPointUtil.WGS84ToGCJ02(latitude, longitude);
        return new CustomLatLng(true, gcj02[0], gcj02[1]);
    }
}
