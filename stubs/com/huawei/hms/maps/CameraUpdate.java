// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): a camera move (to a position, to
// fit a box, or to a zoom level), worked out in Web Mercator with 256-pixel tiles.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;
    private final Float mZoom;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding, Float zoom) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
        mZoom = zoom;
    }

    /** The camera after this move, from current, on a view of width x height pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (mPosition != null) {
            return mPosition;
        }
        if (mZoom != null) {
            return new CameraPosition(current.target, mZoom, current.tilt, current.bearing);
        }
        LatLng sw = mBounds.southwest;
        LatLng ne = mBounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double spanX = (ne.longitude - sw.longitude) / 360;
        double spanY = mercatorY(sw.latitude) - mercatorY(ne.latitude);
        double zoom = 20;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(room(width) / 256 / spanX));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(room(height) / 256 / spanY));
        }
        return new CameraPosition(center, (float) Math.max(zoom, 1), current.tilt, current.bearing);
    }

    private double room(int size) {
        return size > 2 * mPadding ? size - 2 * mPadding : 256;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** Latitude to the Mercator y of the world, 0 (north edge) to 1 (south edge). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
