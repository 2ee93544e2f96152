/*
 * Shows an AMap map in a fragment and carries out the map operations of BaseMapFragment with it:
 * markers, one tracked circle, camera moves, place search, input suggestions and reverse
 * geocoding. The fragment forwards its lifecycle calls to the MapView, and initView registers it
 * for the map's load, click, marker and camera callbacks; the location layer is only set up once
 * onMapLoaded fires. Searches run asynchronously and their results come back through the SDK
 * callbacks to the listener fields of the base class. The map pulls the phone's position through
 * activate, which starts LocationManager updates that arrive in onLocationChanged.
 */
package com.wellelio.nutapp.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bingerz.android.geopoint.GeoPoint;
import cn.bingerz.android.geopoint.Utils.GeoPointUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 高德地图: the map and search of the AMap SDK, the phone's own location from Android's
 * LocationManager. Inside China AMap draws in GCJ-02, so points go through latLng2Map first.
 */
public class AMapFragment extends BaseMapFragment
        implements LocationSource, LocationListener, AMap.OnMapLoadedListener, AMap.OnMapClickListener,
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.OnCameraChangeListener,
        GeocodeSearch.OnGeocodeSearchListener, Inputtips.InputtipsListener, PoiSearch.OnPoiSearchListener {

    /**
     * Created in initView; every lifecycle call of the fragment is passed on to it, and
     * onSaveInstanceState feeds the saved state back into onCreate.
     */
    private MapView mMapView;
    private AMap aMap;
    /**
     * Set by activate and cleared by deactivate; while it is null, onLocationChanged skips the
     * location layer and only informs mLocationListener.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Looked up lazily in requestLocation and reused; deactivate drops it so the next request
     * looks it up again.
     */
    private LocationManager locMgr;
    /**
     * Holds the circle most recently added by setCircle, the one that removeCircle and
     * setCircleRadius act on.
     */
    private Circle mCircle;
    private GeocodeSearch mGeocodeSearch;
    /**
     * Becomes true in onMapLoaded and is never reset.
     */
    private boolean mMapLoaded;
    /**
     * Keyed by the marker id, the string addMarker returns and removeMarker and setIcon take.
     */
    private Map<String, Marker> visibleMarker = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amap_view, container, false);
        initView(view, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Updates are stopped before the map view is destroyed, so LocationManager no longer calls
        // into this fragment.
        removeUpdates();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    private void initView(View rootView, Bundle savedInstanceState) {
        try {
            // A failed initialization is only logged; the map view is still looked up and created
            // below.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView = rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.setBackgroundResource(R.drawable.shape_stroke_rounded_mapview);
        // The AMap view hands out its map at once, without a ready callback.
        aMap = mMapView.getMap();
        // When getMap returns null no callback is registered, so onMapLoaded never runs and the
        // location layer is never set up; the other methods check aMap for null.
        if (aMap != null) {
            aMap.setOnMapLoadedListener(this);
            aMap.setOnMapClickListener(this);
            aMap.setOnMarkerClickListener(this);
            aMap.setOnInfoWindowClickListener(this);
            aMap.setOnCameraChangeListener(this);
        }
        try {
            // If the client can't be made, mGeocodeSearch stays null and doReGeocodeSearch reports
            // each query as failed with an empty address.
            mGeocodeSearch = new GeocodeSearch(getActivity());
            mGeocodeSearch.setOnGeocodeSearchListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * The location layer is set up once the map has loaded, as in the other map fragments.
     */
    private void setupMap() {
        if (aMap != null) {
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
            aMap.setMyLocationStyle(myLocationStyle);
            // Makes this fragment the location source: the map calls activate to start updates and
            // deactivate to stop them.
            aMap.setLocationSource(this);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            // Applies the flag that setMyLocationEnabled may have stored before the map had
            // loaded.
            aMap.setMyLocationEnabled(mMyLocationEnable);
        }
    }

    /**
     * Copies the coordinates unchanged; callers run latLng2Map first when the point must be in the
     * map's coordinates.
     */
    private LatLng cLatLng2LatLng(CustomLatLng cLatLng) {
        return new LatLng(cLatLng.getLatitude(), cLatLng.getLongitude());
    }

    private void animateCamera(CameraUpdate cameraUpdate, boolean animate) {
        if (aMap == null) return;
        if (animate) {
            // Animates over 1000 ms with no completion callback; the other branch jumps at once.
            aMap.animateCamera(cameraUpdate, 1000, null);
        } else {
            aMap.moveCamera(cameraUpdate);
        }
    }

    private BitmapDescriptor getMarkerIcon(int type) {
        // Type 0 is a plain red pin; any other type draws the resource that getMarkerResource
        // gives for it.
        if (type != 0) {
            return BitmapDescriptorFactory.fromResource(getMarkerResource(type));
        }
        return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    @Override
    public String getFragmentTag() {
        return "AMapFragment";
    }

    @Override
    public void mapClear() {
        if (aMap != null) {
            // true keeps the my-location layer.
            aMap.clear(true);
            // The id map is emptied too, so removeMarker or setIcon with an id from before the
            // clear finds nothing.
            visibleMarker.clear();
        }
    }

    @Override
    public void invalidate() {
        if (mMapView != null) {
            mMapView.invalidate();
        }
    }

    @Override
    public void requestLocation() {
        requestLocation(DEFAULT_MIN_TIME, DEFAULT_MIN_DISTANCE);
    }

    @Override
    public void requestLocation(long minTime, float minDistance) {
        // When the fragment has no activity the manager can't be looked up here.
        if (locMgr == null) {
            Activity activity = getActivity();
            if (activity != null) {
                locMgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            }
        }
        // Without the location permission or the provider the request is only logged.
        try {
            // Only the network provider is asked; LocationManager sends no update sooner than
            // minTime milliseconds or for less than minDistance metres of movement.
            locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeUpdates() {
        if (locMgr != null) {
            // Called from deactivate and from onDestroy.
            locMgr.removeUpdates(this);
        }
    }

    @Override
    public void zoomTo(float level) {
        animateCamera(CameraUpdateFactory.zoomTo(level), true);
    }

    @Override
    public String addMarker(String label, CustomLatLng cLatLng, int type) {
        // Before the map exists no marker can be made, so no id is returned.
        if (aMap == null) {
            Timber.e("addMarker params is error");
            return null;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        // The point is converted with latLng2Map before it is placed, and the icon follows
        // getMarkerIcon for the type.
        markerOptions.position(cLatLng2LatLng(cLatLng.latLng2Map())).icon(getMarkerIcon(type));
        if (!TextUtils.isEmpty(label)) {
            markerOptions.title(label);
        }
        if (type != 0) {
            // Custom icons are centred on the point; the default pin keeps the SDK's default
            // anchor.
            markerOptions.anchor(0.5f, 0.5f);
        }
        Marker marker = aMap.addMarker(markerOptions);
        // isNeedShowInfo from the base class decides per type whether the title opens right away.
        if (isNeedShowInfo(type)) {
            marker.showInfoWindow();
        }
        // Storing the marker under its id lets removeMarker and setIcon reach it later.
        visibleMarker.put(marker.getId(), marker);
        return marker.getId();
    }

    @Override
    public void removeMarker(String id) {
        // An unknown or already removed id finds nothing and is ignored.
        Marker marker = visibleMarker.remove(id);
        if (marker != null) {
            marker.remove();
        }
    }

    @Override
    public void setIcon(String id, int type) {
        // An id not in visibleMarker leaves every marker as it is.
        Marker marker = visibleMarker.get(id);
        if (marker != null) {
            marker.setIcon(getMarkerIcon(type));
        }
    }

    @Override
    public void setCircle(CustomLatLng cLatLng, double radius) {
        if (aMap != null) {
            // Each call adds a new circle and keeps only its handle; both colours use alpha 50 of
            // 255, so the map shows through.
            mCircle = aMap.addCircle(new CircleOptions()
                    .center(cLatLng2LatLng(cLatLng.latLng2Map()))
                    .radius(radius)
                    .strokeColor(Color.argb(50, 44, 155, 122))
                    .fillColor(Color.argb(50, 68, 198, 151))
                    .strokeWidth(5));
        }
    }

    @Override
    public void removeCircle() {
        if (mCircle != null) {
            mCircle.remove();
            // Clearing the field keeps setCircleRadius and a second removeCircle from acting on
            // the removed circle.
            mCircle = null;
        }
    }

    @Override
    public void setCircleRadius(int radius) {
        if (mCircle != null) {
            mCircle.setRadius(radius);
            // Redraws the map view after the radius change.
            invalidate();
        }
    }

    /**
     * Suggestions for the typed text, in DEFAULT_QUERY_CITY; they reach mInputTipsListener in
     * onGetInputtips.
     */
    @Override
    public void requestInputTips(String inputText) {
        // Empty text sends no request, so onGetInputtips is not called.
        if (TextUtils.isEmpty(inputText)) {
            return;
        }
        // A new Inputtips object is made for each call and reports to this fragment.
        Inputtips inputTips = new Inputtips(getActivity(), new InputtipsQuery(inputText, DEFAULT_QUERY_CITY));
        inputTips.setInputtipsListener(this);
        inputTips.requestInputtipsAsyn();
    }

    @Override
    public void doReGeocodeSearch(CustomLatLng customLatLng) {
        if (mGeocodeSearch == null) {
            // The search client could not be made: reported as a failed search.
            if (mGeocodeSearchListener != null) {
                mGeocodeSearchListener.onReGeocodeSearched(customLatLng, "");
            }
            return;
        }
        // The query carries the converted point, so onRegeocodeSearched hands back map
        // coordinates, not the point passed in here.
        CustomLatLng latLng = customLatLng.latLng2Map();
        // 200 m around the point, in AMap's own (GCJ-02) coordinates.
        mGeocodeSearch.getFromLocationAsyn(new RegeocodeQuery(
                new LatLonPoint(latLng.getLatitude(), latLng.getLongitude()), 200, GeocodeSearch.AMAP));
    }

    @Override
    public float getZoomLevel(int radius) {
        // The larger the radius, the lower the zoom, so the whole circle stays in view: radius 300
        // fails the first test and passes the second, giving 16; any radius of 200 or less, zero
        // and negatives included, gives 17, and anything over 4000 gives 12.
        if (radius <= 200) {
            return 17;
        } else if (radius <= 500) {
            return 16;
        } else if (radius <= 1000) {
            return 15;
        } else if (radius <= 2000) {
            return 14;
        } else if (radius <= 4000) {
            return 13;
        } else {
            return 12;
        }
    }

    @Override
    public void changeCamera(CustomLatLng cLatLng, boolean animate) {
        // A null point leaves the camera where it is.
        if (cLatLng == null) return;
        // Fixed zoom 15, with tilt and bearing at 0.
        animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(cLatLng2LatLng(cLatLng.latLng2Map()), 15, 0, 0)), animate);
    }

    @Override
    public void changeCamera(ArrayList<CustomLatLng> cLatLngs, boolean animate) {
        if (cLatLngs == null || cLatLngs.isEmpty()) return;
        if (cLatLngs.size() == 1) {
            // Bounds of one point have no extent, so the point is centred at the fixed zoom
            // instead.
            changeCamera(cLatLngs.get(0), animate);
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (CustomLatLng cLatLng : cLatLngs) {
                builder.include(cLatLng2LatLng(cLatLng.latLng2Map()));
            }
            // 10 is the padding in pixels between the bounds and the edge of the map.
            animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10), animate);
        }
    }

    /**
     * One page of DEFAULT_QUERY_PAGE_SIZE places for the key; each gets a default marker and the
     * camera is fitted to them in onPoiSearched.
     */
    @Override
    public void doSearchQuery(String key, int currentPage) {
        // The empty category makes this a search by keyword alone, limited to DEFAULT_QUERY_CITY.
        PoiSearch.Query query = new PoiSearch.Query(key, "", DEFAULT_QUERY_CITY);
        query.setPageSize(DEFAULT_QUERY_PAGE_SIZE);
        query.setPageNum(currentPage);
        try {
            PoiSearch poiSearch = new PoiSearch(getActivity(), query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            // A failed client creation is only logged, and no callback follows.
            e.printStackTrace();
        }
    }

    @Override
    public void setMyLocationEnabled(boolean isEnabled) {
        mMyLocationEnable = isEnabled;
        // Before the map has loaded only the flag is kept, and setupMap applies it later.
        if (aMap != null && mMapLoaded) {
            aMap.setMyLocationEnabled(isEnabled);
        }
    }

    // SDK Callback
    // ====================================================================================================================================================
    @Override
    public void onMapLoaded() {
        // The flag is set before setupMap and the listener, so a setMyLocationEnabled call from
        // mLoadedListener reaches the map directly.
        mMapLoaded = true;
        setupMap();
        if (mLoadedListener != null) {
            mLoadedListener.onMapLoaded();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mMapClickListener != null) {
            // Reports the tapped point as the map gives it.
            mMapClickListener.onMapClick(new CustomLatLng(true, latLng.latitude, latLng.longitude));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // mShowInfoWindow from the base class decides whether a tapped marker opens its title.
        if (mShowInfoWindow) {
            marker.showInfoWindow();
        }
        if (mMarkerClickListener != null && marker.getPosition() != null) {
            mMarkerClickListener.onMarkerClick(marker.getId(), marker.getTitle(),
                    new CustomLatLng(true, marker.getPosition().latitude, marker.getPosition().longitude));
        }
        // Returning false leaves the click unconsumed, so the SDK's own handling of it still runs.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Runs many times while the camera moves; onCameraChangeFinish runs once when it stops.
        if (mCameraChangeListener != null && cameraPosition != null && cameraPosition.target != null) {
            mCameraChangeListener.onCameraChange(
                    new CustomLatLng(true, cameraPosition.target.latitude, cameraPosition.target.longitude));
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (mCameraChangeListener != null && cameraPosition != null && cameraPosition.target != null) {
            mCameraChangeListener.onCameraChangeFinish(
                    new CustomLatLng(true, cameraPosition.target.latitude, cameraPosition.target.longitude));
        }
    }

    /**
     * 1000 is AMap's success code. The listener gets the queried map point and the formatted
     * address, or "" when the search failed.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        String address = "";
        // On any other code or a missing address the address stays "".
        if (rCode == 1000 && result != null && result.getRegeocodeAddress() != null) {
            address = result.getRegeocodeAddress().getFormatAddress();
        } else {
            Timber.e("onRegeocodeSearched rCode:" + rCode);
        }
        // With no result the listener is not called at all, since the queried point can't be read
        // back.
        if (mGeocodeSearchListener != null && result != null) {
            LatLonPoint point = result.getRegeocodeQuery().getPoint();
            mGeocodeSearchListener.onReGeocodeSearched(
                    new CustomLatLng(true, point.getLatitude(), point.getLongitude()), address);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onGetInputtips(List<Tip> tips, int rCode) {
        // Failed, null or empty suggestion lists are dropped without telling mInputTipsListener.
        if (rCode != 1000 || tips == null || tips.isEmpty()) {
            return;
        }
        ArrayList<String> tipsResult = new ArrayList<>();
        for (Tip tip : tips) {
            // Only the names are passed on, in the order the SDK gave them.
            tipsResult.add(tip.getName());
        }
        if (mInputTipsListener != null) {
            mInputTipsListener.onSuggestionsData(tipsResult);
        }
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // On failure no markers are added and the camera stays.
        if (rCode != 1000 || result == null || result.getPois() == null) {
            return;
        }
        ArrayList<CustomLatLng> points = new ArrayList<>();
        for (PoiItem item : result.getPois()) {
            LatLonPoint point = item.getLatLonPoint();
            CustomLatLng cLatLng = new CustomLatLng(true, point.getLatitude(), point.getLongitude());
            // Type 0 gives each place the default red pin; markers already on the map are not
            // removed here.
            addMarker(item.getTitle(), cLatLng, 0);
            points.add(cLatLng);
        }
        // Fits the camera to the places of this page: one place is centred at zoom 15, and with
        // none the camera stays.
        changeCamera(points, true);
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        // Updates start with the default interval and distance.
        requestLocation();
    }

    @Override
    public void deactivate() {
        mListener = null;
        removeUpdates();
        // Dropping the manager makes the next requestLocation look it up again.
        locMgr = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (mListener != null) {
            // The location layer draws in AMap's coordinates; the listener below gets the fix as
            // the provider gave it.
            Location mapLocation = new Location(location);
            // Outside China the fix reaches the location layer unchanged.
            if (GeoPoint.insideChina(latitude, longitude)) {
                // Index 0 holds the latitude and index 1 the longitude, as the two setters below
                // read them.
                double[] gcj02 = GeoPointUtil.WGS84ToGCJ02(latitude, longitude);
                mapLocation.setLatitude(gcj02[0]);
                mapLocation.setLongitude(gcj02[1]);
            }
            mListener.onLocationChanged(mapLocation);
        }
        if (mLocationListener != null) {
            // Built with the two-argument constructor, unlike the map callbacks, which pass true
            // first.
            mLocationListener.onLocationChanged(new CustomLatLng(latitude, longitude));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
