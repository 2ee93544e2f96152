// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served). A map is a renderer, so this one
// draws nothing: it keeps the camera, markers and circles, runs the my-location layer on the
// LocationSource it is given, reports camera moves, reports itself loaded once its callback is set,
// and turns a tap on its MapView into a marker click (within 24 px of a marker) or a map click.
package com.huawei.hms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.Circle;
import com.huawei.hms.maps.model.CircleOptions;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class HuaweiMap {
    private static final int TOUCH_SLOP_PX = 24;

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 3, 0, 0);
    private int mNextMarkerId;

    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnCameraIdleListener mCameraIdleListener;

    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private boolean mLocationActive;
    private Location mMyLocation;

    HuaweiMap(MapView mapView) {
        mMapView = mapView;
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Nothing is left to load, so the callback runs as soon as the main thread gets to it. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            mHandler.post(callback::onMapLoaded);
        }
    }

    /** The stand-in shows no info windows, so none is ever clicked. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setLocationSource(LocationSource source) {
        if (mLocationActive) {
            mLocationActive = false;
            mLocationSource.deactivate();
        }
        mLocationSource = source;
        updateLocationLayer();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationLayer();
    }

    /** The my-location layer asks its source for fixes while it is on and has a source. */
    private void updateLocationLayer() {
        boolean active = mMyLocationEnabled && mLocationSource != null;
        if (active != mLocationActive) {
            mLocationActive = active;
            if (active) {
                mLocationSource.activate(location -> mMyLocation = location);
            } else {
                mLocationSource.deactivate();
            }
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera gets there at once; the duration has nothing to animate. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        mCameraPosition = update.apply(mCameraPosition, mMapView.getWidth(), mMapView.getHeight());
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCameraPosition);
        }
        if (callback != null) {
            callback.onFinish();
        }
        // The camera stands still again once the move is over.
        if (mCameraIdleListener != null) {
            mHandler.post(mCameraIdleListener::onCameraIdle);
        }
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(String.valueOf(mNextMarkerId++), options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    /** Removes every marker and circle. */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    /** A tap at view pixel (x, y): the nearest marker within the slop is clicked, else the map. */
    void onTap(float x, float y) {
        double scale = 256 * Math.pow(2, mCameraPosition.zoom);
        double centerX = (mCameraPosition.target.longitude + 180) / 360 * scale;
        double centerY = CameraUpdate.mercatorY(mCameraPosition.target.latitude) * scale;
        double tapX = centerX + x - mMapView.getWidth() / 2.0;
        double tapY = centerY + y - mMapView.getHeight() / 2.0;
        Marker nearest = null;
        double nearestDistance = TOUCH_SLOP_PX;
        for (Marker marker : mMarkers) {
            LatLng position = marker.getPosition();
            double distance = Math.hypot((position.longitude + 180) / 360 * scale - tapX,
                    CameraUpdate.mercatorY(position.latitude) * scale - tapY);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            if (mMarkerClickListener != null) {
                mMarkerClickListener.onMarkerClick(nearest);
            }
        } else if (mMapClickListener != null) {
            double longitude = tapX / scale * 360 - 180;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tapY / scale))));
            mMapClickListener.onMapClick(new LatLng(latitude, longitude));
        }
    }
}
