/*
 * Shows a Mapbox map inside a fragment and serves the map operations of BaseMapFragment: markers,
 * a translucent radius circle, camera moves, a one-shot location fix and reverse geocoding. Setup
 * runs in order: onCreate initialises the SDK with the access token, onCreateView inflates the
 * MapView, creates it and asks for the map asynchronously, and onMapReady registers listeners and
 * loads the style. The style callback stores the style, turns on the location puck and fires the
 * loaded listener. Location fixes come from a separate LocationEngine through a callback that
 * pushes an accepted fix into the location component and the location listener, then stops
 * updates. Map events are converted to CustomLatLng and passed to the listeners inherited from the
 * base class.
 */
package com.wellelio.nutapp.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.api.geocoding.v5.GeocodingCriteria;
import com.mapbox.api.geocoding.v5.MapboxGeocoding;
import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.api.geocoding.v5.models.GeocodingResponse;
import com.mapbox.core.exceptions.ServicesException;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * MapBox
 */
public class MapBoxFragment extends BaseMapFragment
        implements OnMapReadyCallback, PermissionsListener
        , MapboxMap.OnMapClickListener, MapboxMap.OnMarkerClickListener, MapboxMap.OnInfoWindowClickListener
        , MapboxMap.OnCameraMoveListener, MapboxMap.OnCameraIdleListener {

    /**
     * Every lifecycle override forwards to this view, so onCreateView must have set it before
     * onStart runs.
     */
    private MapView mapView;
    /**
     * Null until onMapReady runs; addMarker, mapClear, invalidate and the camera helper return
     * early while it is null.
     */
    private MapboxMap mapboxMap;
    private PermissionsManager permissionsManager;
    private LocationComponent locationComponent;
    private LocationEngine locationEngine;
    /**
     * Interval for the location request built in initLocationEngine, which adds a 100 m
     * displacement and a 5 minute maximum wait.
     */
    private static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;

    /**
     * One instance per fragment, passed to both requestLocationUpdates and getLastLocation, so
     * removeLocationUpdates can unregister that same object.
     */
    private LocationChangeCallback locationCallback = new LocationChangeCallback(this);
    private static final String CIRCLE_LAYER_ID = "CIRCLE_LAYER_ID";
    private static final String SOURCE_ID = "SOURCE_ID";
    /**
     * Every circle feature gets this property set to false, and the circle layer filters on it
     * being false.
     */
    private static final String PROPERTY_SELECTED = "PROPERTY_SELECTED";
    /**
     * The circle layer now on the style, or null when none is drawn; setCircleRadius uses this to
     * decide whether to redraw.
     */
    private CircleLayer mCircleLayer;
    /**
     * Set only when the style finishes loading; setCircle and removeCircle do nothing until then.
     */
    private Style mStyle;
    private MapboxGeocoding mGeocode;
    /**
     * Last accepted fix from the location callback, fed to the location component again after
     * mapClear wipes the map.
     */
    private Location myLocation;

    /**
     * Markers added through addMarker, keyed by their numeric id as a string; that same string is
     * returned to callers and used by removeMarker and setIcon.
     */
    private Map<String, Marker> visibleMarker = new HashMap<>();

    @Override
    public void doSearchQuery(String keyword, int currentPage) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK must be initialised with the token before the MapView is inflated in
        // onCreateView.
        Mapbox.getInstance(getActivity(), getString(R.string.mapbox_access_token));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_mapbox_view, container, false);
        // 初始化
        initView(contentView, savedInstanceState);
        // initView runs first because the MapView must receive onCreate with the saved state
        // before getMapAsync is called.
        initMapBox();
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Location updates stop before the MapView is destroyed, so no further fixes are delivered
        // to this fragment.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(locationCallback);
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its own state, which initView later passes back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The MapView needs each host lifecycle event forwarded to it; this override and the ones
        // below only relay them.
        mapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public String getFragmentTag() {
        return "MapBoxFragment";
    }

    @Override
    public void requestInputTips(String keyWord) {
        return;
    }

    @Override
    public float getZoomLevel(int radius) {
        // Picks a zoom from the radius by fixed thresholds, about one level further out per band,
        // with inclusive upper bounds: 300 falls in the 201 to 500 band and gives 17, 500 also
        // gives 17, and anything over 4000 gives 13.
        float zoomLevel;
        if (radius <= 200) {
            zoomLevel = 18;
        } else if (radius <= 500) {
            zoomLevel = 17;
        } else if (radius <= 1000) {
            zoomLevel = 16;
        } else if (radius <= 2000) {
            zoomLevel = 15;
        } else if (radius <= 4000) {
            zoomLevel = 14;
        } else {
            zoomLevel = 13;
        }
        return zoomLevel;
    }

    @Override
    public void mapClear() {
        if (mapboxMap != null) {
            // clear() removes every annotation, so the marker cache is emptied too; otherwise
            // removeMarker and setIcon would look up markers no longer on the map.
            mapboxMap.clear();
            visibleMarker.clear();
            // 更新MyLocation
            if (locationComponent != null) {
                // The location puck is fed the last stored fix again after the clear.
                locationComponent.forceLocationUpdate(myLocation);
            }
        }
    }

    @Override
    public void invalidate() {
        if (mapboxMap != null) {
            // Asks the map to redraw, as setCircleRadius does after replacing the circle layer.
            mapboxMap.triggerRepaint();
        }
    }

    @Override
    public void removeUpdates() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(locationCallback);
        }
        // Dropping the engine makes the next initLocationEngine fetch a fresh one, so each request
        // starts a new round of updates.
        locationEngine = null;
    }

    @Override
    public void requestLocation() {
        requestLocation(5 * 60 * 1000, 100);
    }

    @Override
    public void requestLocation(long minTime, float minDistance) {
        // Starts the engine through initLocationEngine, whose request carries its own fixed
        // interval, displacement and wait time.
        initLocationEngine();
    }

    @Override
    public String addMarker(String title, CustomLatLng latLng, int markerType) {
        // Returns null while the map is not ready; otherwise the new marker's id as a string.
        if (mapboxMap == null) {
            Timber.e("addMarker params is error");
            return null;
        }
        Icon icon;
        // Type 0 means the SDK's default pin; any other type is turned into a drawable by
        // getMarkerResource.
        if (markerType != 0) {
            icon = IconFactory.getInstance(getActivity()).fromResource(getMarkerResource(markerType));
        } else {
            icon = IconFactory.getInstance(getActivity()).defaultMarker();
        }
        MarkerOptions options = new MarkerOptions();
        options.position(cLatLng2LatLng(latLng)).icon(icon);
        if (!TextUtils.isEmpty(title)) {
            options.title(title);
        }
        Marker marker = mapboxMap.addMarker(options);
        // Types for which isNeedShowInfo is true open their info window as soon as they are added.
        if (isNeedShowInfo(markerType)) {
            marker.showInfoWindow(mapboxMap, mapView);
        }
        // 添加到缓存Marker列表
        if (visibleMarker != null) {
            visibleMarker.put(marker.getId() + "", marker);
        }
        return marker.getId() + "";
    }


    @Override
    public void removeMarker(String markerId) {
        if (visibleMarker != null && visibleMarker.get(markerId) != null) {
            // The marker is removed from the map first, then its cache entry, so the same id no
            // longer resolves.
            visibleMarker.get(markerId).remove();
            // 维护缓存列表
            visibleMarker.remove(markerId);
        }
    }

    @Override
    public void setIcon(String markerId, int type) {
        if (visibleMarker != null && visibleMarker.get(markerId) != null) {
            Icon icon;
            // Same icon choice as addMarker: type 0 gives the default pin.
            if (type != 0) {
                icon = IconFactory.getInstance(getActivity()).fromResource(getMarkerResource(type));
            } else {
                icon = IconFactory.getInstance(getActivity()).defaultMarker();
            }
            visibleMarker.get(markerId).setIcon(icon);
        }
    }

    @Override
    public void changeCamera(CustomLatLng latlng, boolean isAnimate) {
        if (latlng == null) {
            return;
        }
        // Always centres at zoom 15, flat and north-up, whatever the current zoom is.
        LatLng centerY = cLatLng2LatLng(latlng);
        animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(centerY).zoom(15).tilt(0).bearing(0).build()), null, isAnimate);
    }

    @Override
    public void changeCamera(ArrayList<CustomLatLng> latlngList, boolean isAnimate) {
        if (latlngList == null || latlngList.isEmpty()) {
            return;
        }
        // A single point is handled as a centre move, since bounds around one point have no extent
        // to fit.
        if (latlngList.size() == 1) {
            changeCamera(latlngList.get(0), isAnimate);
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (CustomLatLng latLng : latlngList) {
                builder.include(cLatLng2LatLng(latLng));
            }
            // Fits every point in the list with 10 pixels of padding.
            animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10), null, isAnimate);
        }
    }

    @Override
    public void setCircle(CustomLatLng center, double radius) {
        setCircle(cLatLng2LatLng(center), (float) radius);
    }

    @Override
    public void setCircleRadius(int radius) {
        // Only redraws when a circle exists, and the new circle is centred on the current camera
        // target rather than on the previous centre.
        if (mCircleLayer != null) {
            removeCircle();
            // removeCircle runs first because setCircle always adds a layer with the same fixed
            // id.
            setCircle(mapboxMap.getCameraPosition().target, radius);
            invalidate();
        }
    }

    @Override
    public void removeCircle() {
        if (mStyle != null && mCircleLayer != null) {
            mStyle.removeLayer(mCircleLayer);
            mCircleLayer = null;
        }
    }

    @Override
    public void doReGeocodeSearch(CustomLatLng latLng) {
        // latLng2Map converts the point before the lookup; Point takes longitude first, as GeoJSON
        // orders coordinates.
        CustomLatLng newLatLng = latLng.latLng2Map();
        reverseGeocode(Point.fromLngLat(newLatLng.getLongitude(), newLatLng.getLatitude()));
    }

    @Override
    public void zoomTo(float zoomLevel) {
        // Always animated, over 1000 ms.
        animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), null, true);
    }

    @Override
    public void setMyLocationEnabled(boolean isEnabled) {
        // Only records the flag in the base-class field.
        mMyLocationEnable = isEnabled;
    }

    private void initView(View contentView, @Nullable Bundle savedInstanceState) {
        mapView = contentView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.setBackgroundResource(R.drawable.shape_stroke_rounded_mapview);
    }

    private void initMapBox() {
        // onMapReady is called with the map once it is ready.
        mapView.getMapAsync(this);
    }

    @SuppressLint("MissingPermission")
    private void initLocationEngine() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Reuses an existing engine; removeUpdates nulls it after each accepted fix, so a new one
        // is fetched per request.
        if (locationEngine == null) {
            try {
                locationEngine = LocationEngineProvider.getBestLocationEngine(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Asks for high-accuracy updates every 1000 ms, delivered only after 100 m of movement and
        // batched for at most 5 minutes.
        LocationEngineRequest request = new LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setDisplacement(100.0F)
                .setMaxWaitTime(5 * 60 * 1000L)
                .build();

        // Updates arrive on the main thread; getLastLocation feeds the same callback, so a cached
        // fix can end the request before any fresh one arrives.
        locationEngine.requestLocationUpdates(request, locationCallback, activity.getMainLooper());
        locationEngine.getLastLocation(locationCallback);
    }

    //定位
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        if (PermissionsManager.areLocationPermissionsGranted(getActivity())) {

            LocationComponent locationComponent = mapboxMap.getLocationComponent();
            // Activate with options
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The component is told not to run its own engine, so it gets positions only
                // through forceLocationUpdate from LocationChangeCallback and mapClear.
                locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(activity, loadedMapStyle).useDefaultLocationEngine(false).build());
            }
            // Enable to make component visible
            locationComponent.setLocationComponentEnabled(true);

            // The camera follows the user and the puck shows the compass bearing.
            locationComponent.setCameraMode(CameraMode.TRACKING);
            locationComponent.setRenderMode(RenderMode.COMPASS);
            initLocationEngine();

        } else {
            // Without permission the request is made here, and the flow resumes in
            // onPermissionResult.
            permissionsManager = new PermissionsManager(this);
            permissionsManager.requestLocationPermissions(getActivity());
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The host must forward the system permission result here; PermissionsManager relays it on
        // to onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // Once permission is granted, waits for the style and runs enableLocationComponent
            // again, which now takes the granted branch.
            mapboxMap.getStyle(new Style.OnStyleLoaded() {
                @Override
                public void onStyleLoaded(@NonNull Style style) {
                    enableLocationComponent(style);
                }
            });
        } else {
            ToastUtils.showCaution(getActivity(), R.string.error_unknown);
        }
    }

    /**
     * Registered with the engine but holding the fragment only weakly, so the engine's reference
     * does not keep a destroyed fragment in memory.
     */
    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<MapBoxFragment> activityWeakReference;

        LocationChangeCallback(MapBoxFragment activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            // Does nothing once the fragment has been collected.
            MapBoxFragment fragment = activityWeakReference.get();
            if (fragment != null) {
                Location myLocation = result.getLastLocation();
                if (myLocation == null) {
                    return;
                }
                // 经纬度
                double latitude = myLocation.getLatitude();
                double longitude = myLocation.getLongitude();
                // A fix of exactly 0,0 counts as a failed reading and is skipped, leaving updates
                // running for a later fix.
                if (latitude == 0 && longitude == 0) {
                    Timber.e("获取经纬度信息失败");
                    return;
                }

                fragment.myLocation = myLocation;
                //更新MyLocation
                if (fragment.locationComponent != null) {
                    fragment.locationComponent.forceLocationUpdate(myLocation);
                }
                // 回调
                if (fragment.mLocationListener != null) {
                    fragment.mLocationListener.onLocationChanged(new CustomLatLng(false, latitude, longitude));
                }
                // One accepted fix ends the request: updates stop and the engine is dropped until
                // requestLocation is called again.
                fragment.removeUpdates();
            }

        }

        @Override
        public void onFailure(@NonNull Exception exception) {
        }
    }

    private LatLng cLatLng2LatLng(CustomLatLng latLng) {
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }

    /**
     * With isAnimate true the move is animated over 1000 ms and reports to the callback; with
     * false the single-argument overload is used, which does not take the callback.
     */
    private void animateCamera(CameraUpdate update, final MapboxMap.CancelableCallback callback, boolean isAnimate) {
        if (mapboxMap == null) {
            return;
        }
        if (isAnimate) {
            mapboxMap.animateCamera(update, 1000, callback);
        } else {
            mapboxMap.animateCamera(update);
        }
    }

    /**
     * Builds one point feature at the centre and reuses the source when it already exists,
     * replacing its geometry.
     */
    private void setCircle(LatLng center, float radius) {
        if (mStyle == null) return;
        Feature feature = Feature.fromGeometry(Point.fromLngLat(center.getLongitude(), center.getLatitude()));
        feature.addBooleanProperty(PROPERTY_SELECTED, false);
        GeoJsonSource source = mStyle.getSourceAs(SOURCE_ID);
        if (source == null) {
            mStyle.addSource(new GeoJsonSource(SOURCE_ID, feature));
        } else {
            source.setGeoJson(feature);
        }
        // Nothing is drawn until the style has loaded. circleRadius is in screen pixels, so the
        // metres are turned into pixels at zoom 22 and halved for each zoom level below. An alpha
        // of 50 out of 255 is roughly 20% opacity.
        double metresPerPixelAt22 = mapboxMap.getProjection().getMetersPerPixelAtLatitude(center.getLatitude())
                / Math.pow(2, 22 - mapboxMap.getCameraPosition().zoom);
        // Example: if the projection gives 2 m per pixel at zoom 15, metresPerPixelAt22 is 2 / 2^7
        // = 0.015625, and a 500 m radius becomes 32000 px at zoom 22; base-2 exponential
        // interpolation from 0 at zoom 0 brings that to about 250 px at zoom 15, which is 500 m at
        // 2 m per pixel.
        mCircleLayer = new CircleLayer(CIRCLE_LAYER_ID, SOURCE_ID)
                .withProperties(
                        PropertyFactory.circleRadius(Expression.interpolate(Expression.exponential(2), Expression.zoom(),
                                Expression.stop(0, 0), Expression.stop(22, radius / metresPerPixelAt22)))
                        , PropertyFactory.circleStrokeColor(Color.argb(50, 44, 155, 122))
                        , PropertyFactory.circleColor(Color.argb(50, 68, 198, 151))
                        , PropertyFactory.circleStrokeWidth((float) 5)
                );
        // Every feature set here has the property false, so the filter always matches the centre
        // point.
        mCircleLayer.setFilter(
                Expression.eq(Expression.get(PROPERTY_SELECTED), Expression.literal(false))
        );
        // Each call adds a new layer under CIRCLE_LAYER_ID, so an existing circle has to be
        // removed first, as setCircleRadius does.
        mStyle.addLayer(mCircleLayer);
    }

    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        // Stored before the style loads, so marker and camera calls already work while mStyle is
        // still null.
        this.mapboxMap = mapboxMap;
        this.locationComponent = mapboxMap.getLocationComponent();
        //注册监听
        mapboxMap.setOnInfoWindowClickListener(this);
        mapboxMap.setOnMarkerClickListener(this);
        mapboxMap.addOnMapClickListener(this);
        mapboxMap.addOnCameraMoveListener(this);
        mapboxMap.addOnCameraIdleListener(this);
        // style
        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                mStyle = style;
                enableLocationComponent(style);
                if (mLoadedListener != null) {
                    mLoadedListener.onMapLoaded();
                }
            }
        });
    }

    /**
     * 地图点击事件监听
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(new CustomLatLng(false, point.getLatitude(), point.getLongitude()));
        }
        // Returning false leaves the click unconsumed, so other map click handlers still run.
        return false;
    }

    @Override
    public boolean onInfoWindowClick(@NonNull Marker marker) {
        return false;
    }

    /**
     * 通过Mapbox地理编码服务进行逆编码搜索
     */
    private void reverseGeocode(final Point point) {
        try {
            // Build a Mapbox geocoding request
            MapboxGeocoding client = MapboxGeocoding.builder()
                    .accessToken(getString(R.string.mapbox_access_token))
                    .query(Point.fromLngLat(point.longitude(), point.latitude()))
                    .geocodingTypes(GeocodingCriteria.TYPE_ADDRESS)
                    .build();

            client.enqueueCall(new Callback<GeocodingResponse>() {
                @Override
                public void onResponse(@NonNull Call<GeocodingResponse> call, @NonNull Response<GeocodingResponse> response) {
                    // Only the first feature's place name is reported; a null body or an empty
                    // feature list falls through to reportNoAddress.
                    if (response.body() != null) {
                        List<CarmenFeature> results = response.body().features();

                        if (results.size() > 0) {
                            CarmenFeature feature = results.get(0);
                            if (mGeocodeSearchListener != null) {
                                // The listener receives the queried point, not the feature's own
                                // coordinates.
                                CustomLatLng latLng = new CustomLatLng(false, point.latitude(), point.longitude());
                                mGeocodeSearchListener.onReGeocodeSearched(latLng, feature.placeName());
                            }
                            return;
                        }
                    }
                    reportNoAddress(point);
                }

                @Override
                public void onFailure(@NonNull Call<GeocodingResponse> call, @NonNull Throwable throwable) {
                    Timber.e("Geocoding Failure: %s", throwable.getMessage());
                    reportNoAddress(point);
                }
            });
        } catch (ServicesException servicesException) {
            // The request can throw while it is being built; the listener still receives an empty
            // address.
            Timber.e("Error geocoding: %s", servicesException.toString());
            servicesException.printStackTrace();
            reportNoAddress(point);
        }
    }

    /**
     * A failed search reaches the listener with "" as the address, as in AMapFragment.
     */
    private void reportNoAddress(Point point) {
        if (mGeocodeSearchListener != null) {
            mGeocodeSearchListener.onReGeocodeSearched(new CustomLatLng(false, point.latitude(), point.longitude()), "");
        }
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        // Reports the marker's id as a string, matching the keys in visibleMarker; returning false
        // leaves the click unconsumed.
        if (mMarkerClickListener != null && marker != null && marker.getPosition() != null) {
            CustomLatLng latLng = new CustomLatLng(false, marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
            mMarkerClickListener.onMarkerClick(marker.getId() + "", marker.getTitle(), latLng);
        }
        return false;
    }

    @Override
    public void onCameraMove() {
        // Runs repeatedly during a move, sending each intermediate centre to onCameraChange.
        CameraPosition cameraPosition = mapboxMap.getCameraPosition();
        if (cameraPosition != null && cameraPosition.target != null) {
            double latitude = cameraPosition.target.getLatitude();
            double longitude = cameraPosition.target.getLongitude();
            if (mCameraChangeListener != null) {
                CustomLatLng latLng = new CustomLatLng(false, latitude, longitude);
                mCameraChangeListener.onCameraChange(latLng);
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Runs once the camera stops, sending the final centre to onCameraChangeFinish.
        CameraPosition cameraPosition = mapboxMap.getCameraPosition();
        if (cameraPosition != null && cameraPosition.target != null) {
            double latitude = cameraPosition.target.getLatitude();
            double longitude = cameraPosition.target.getLongitude();
            if (mCameraChangeListener != null) {
                CustomLatLng latLng = new CustomLatLng(false, latitude, longitude);
                mCameraChangeListener.onCameraChangeFinish(latLng);
            }
        }
    }

}
