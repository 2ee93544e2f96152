/*
 * Declares the operations a concrete map screen must provide, covering markers, a circle, camera
 * moves, location updates, input tips, reverse geocoding and keyword search, and holds the shared
 * state those operations use. Callers register listeners through the setters here, and the fields
 * are protected so a subclass can call them back when its map reports events. Marker icon types
 * are plain int constants that getMarkerResource turns into drawable resources. The DEFAULT_
 * values give subclasses common settings for location requests and search paging.
 */
package com.wellelio.nutapp.ui.fragment.map;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;

import java.util.ArrayList;

public abstract class BaseMapFragment extends BaseFragment {

    public static final String TAG = "BaseMapFragment";
    /**
     * Values for the iconType argument of addMarker, also checked by isNeedShowInfo and
     * getMarkerResource.
     */
    public static final int MARKER_TYPE_DEFAULT = 0;
    public static final int MARKER_TYPE_NUT_BREAK = 1;
    public static final int MARKER_TYPE_NUT_ONLINE = 2;
    public static final int MARKER_TYPE_NUT_FOUND = 3;
    protected static String DEFAULT_QUERY_CITY = "";
    /**
     * 5 × 60 × 1000 = 300000 milliseconds, or five minutes; together with the distance below it
     * fits the parameter pair of requestLocation(long, float).
     */
    protected final long DEFAULT_MIN_TIME = 5 * 60 * 1000;
    protected final float DEFAULT_MIN_DISTANCE = 100;
    protected final int DEFAULT_QUERY_PAGE_SIZE = 5;
    /**
     * Off by default; setAutoShowInfoWindow is the only member shown here that changes it.
     */
    protected boolean mShowInfoWindow = false;
    protected MapResponseListener.InputTipsListener mInputTipsListener;
    protected MapResponseListener.LocationListener mLocationListener;
    protected MapResponseListener.MapClickListener mMapClickListener;
    protected MapResponseListener.CameraChangeListener mCameraChangeListener;
    protected MapResponseListener.MarkerClickListener mMarkerClickListener;
    protected MapResponseListener.LoadedListener mLoadedListener;
    protected MapResponseListener.GeocodeSearchListener mGeocodeSearchListener;
    /**
     * Starts true; setMyLocationEnabled is abstract, so this field changes only where a subclass
     * writes it.
     */
    protected boolean mMyLocationEnable = true;

    public abstract String getFragmentTag();

    public abstract void mapClear();

    public abstract void invalidate();

    public abstract void requestLocation(long minTime, float minDistance);

    public abstract void requestLocation();

    public abstract void removeUpdates();

    public abstract void zoomTo(float level);

    /**
     * The returned String id is what removeMarker and setIcon take to refer to the same marker
     * later.
     */
    public abstract String addMarker(String callout, CustomLatLng latLng, int iconType);

    public abstract void removeMarker(String id);

    public abstract void setCircle(CustomLatLng latLng, double radius);

    public abstract void removeCircle();

    public abstract void setCircleRadius(int radius);

    public abstract void requestInputTips(String inputText);

    public abstract void doReGeocodeSearch(CustomLatLng customLatLng);

    public abstract float getZoomLevel(int maxDistance);

    public abstract void changeCamera(CustomLatLng latLng, boolean isNeedAnim);

    public abstract void changeCamera(ArrayList<CustomLatLng> pointList, boolean isNeedAnim);

    public abstract void doSearchQuery(String key, int currentPage);

    public abstract void setMyLocationEnabled(boolean isEnabled);

    public abstract void setIcon(String markerId, int iconResId);

    public void setOnMapLoadedListener(MapResponseListener.LoadedListener loadedListener) {
        mLoadedListener = loadedListener;
    }

    public void setOnMapClickListener(MapResponseListener.MapClickListener mapClickListener) {
        mMapClickListener = mapClickListener;
    }

    public void setOnCameraChangeListener(MapResponseListener.CameraChangeListener cameraChangeListener) {
        mCameraChangeListener = cameraChangeListener;
    }

    public void setOnMarkerClickListener(MapResponseListener.MarkerClickListener markerClickListener) {
        mMarkerClickListener = markerClickListener;
    }

    public void setOnInputTipsListener(MapResponseListener.InputTipsListener inputTipsListener) {
        mInputTipsListener = inputTipsListener;
    }

    public void setOnGeocodeSearchListener(MapResponseListener.GeocodeSearchListener geocodeSearchListener) {
        mGeocodeSearchListener = geocodeSearchListener;
    }

    public void setOnLocationListener(MapResponseListener.LocationListener locationListener) {
        mLocationListener = locationListener;
    }

    public void setAutoShowInfoWindow(boolean autoShowInfoWindow) {
        mShowInfoWindow = autoShowInfoWindow;
    }

    /**
     * All four marker types give true, and any other int gives false.
     */
    protected boolean isNeedShowInfo(int toFoundTye) {
        return toFoundTye == MARKER_TYPE_NUT_BREAK || toFoundTye == MARKER_TYPE_NUT_ONLINE
                || toFoundTye == MARKER_TYPE_NUT_FOUND || toFoundTye == MARKER_TYPE_DEFAULT;
    }

    /**
     * MARKER_TYPE_DEFAULT breaks out of the switch just like an unknown type, so both return 0
     * instead of a drawable id. For example, 2 gives img_location_connect and 7 gives 0.
     */
    public int getMarkerResource(int iconType) {
        switch (iconType) {
            case MARKER_TYPE_DEFAULT:
                break;
            case MARKER_TYPE_NUT_BREAK:
                return R.drawable.img_location_disconnect;
            case MARKER_TYPE_NUT_ONLINE:
                return R.drawable.img_location_connect;
            case MARKER_TYPE_NUT_FOUND:
                return R.drawable.img_location_found;
        }
        return 0;
    }
}
