/*
 * Wraps a Google MapView behind the BaseMapFragment contract. The fragment inflates the layout,
 * forwards lifecycle calls to the MapView and gets the GoogleMap in onMapReady; until then, calls
 * that need gMap return without effect. Markers are kept by id in visibleMarker so callers can
 * remove them or change their icons later. Network-provider fixes feed both the map's my-location
 * layer, shifted to GCJ-02 inside China, and mLocationListener, which gets the raw values. Camera
 * moves are debounced into one finish callback, and reverse geocoding runs on a worker thread and
 * returns through GeocoderHandler.
 */
package com.wellelio.nutapp.ui.fragment.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bingerz.android.geopoint.GeoPoint;
import cn.bingerz.android.geopoint.Utils.GeoPointUtil;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Google Map Fragment
 */

public class GoogleFragment extends BaseMapFragment
        implements LocationSource, GoogleMap.OnMapLoadedCallback, LocationListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnCameraChangeListener {
    /**
     * Handler on the main looper, used only to delay and cancel the camera-finish report.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reports the target stored by the latest onCameraChange; it only runs if no further change
     * arrives within 600 ms, because each change cancels and reposts it.
     */
    Runnable cameraFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChangeFinish(
                        new CustomLatLng(true, lastCameraLatitude, lastCameraLongitude));
            }
        }
    };
    private MapView mapView;
    private OnLocationChangedListener mListener;
    private LocationManager locMgr;
    private GoogleMap gMap;
    /**
     * Set in onMapLoaded; before that, setMyLocationEnabled only stores the flag and setupMap
     * applies it later.
     */
    private boolean mMapLoaded;
    /**
     * Last camera target, written by onCameraChange and read later by cameraFinishRunnable.
     */
    private double lastCameraLatitude;
    private double lastCameraLongitude;
    /**
     * The single circle that setCircleRadius and removeCircle act on; each setCircle call
     * overwrites this reference.
     */
    private Circle circle;
    private Geocoder geocoder;
    private GeocoderHandler mGeocoderHandler;
    /**
     * Keyed by Marker.getId(), the same id addMarker returns; emptied together with the map in
     * mapClear.
     */
    private Map<String, Marker> visibleMarker;

    public GoogleFragment() {
        if (visibleMarker == null) {
            visibleMarker = new HashMap<>();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate with the no-argument Handler constructor, so it binds to the looper
        // of the thread running onCreate, where reverse geocoding results are then handled.
        mGeocoderHandler = new GeocoderHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_map, container, false);
        // Starts asynchronous map loading; gMap stays null until onMapReady.
        initView(view, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops location callbacks to this fragment before the MapView is torn down.
        if (locMgr != null) {
            locMgr.removeUpdates(this);
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView needs its own lifecycle calls to keep its state and rendering in step; these
        // forwards assume onCreateView has already set mapView.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        // The MapView is resumed before the base class's onResume runs.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public String getFragmentTag() {
        return "GoogleFragment";
    }

    @Override
    public void mapClear() {
        if (gMap != null) {
            gMap.clear();
            visibleMarker.clear();
        }
    }

    @Override
    public void invalidate() {
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    @Override
    public void removeUpdates() {
        if (locMgr != null) {
            locMgr.removeUpdates(this);
        }
    }

    @Override
    public void requestLocation() {
        // Default request: updates at most every 300000 ms (5 × 60 × 1000) and only after moving
        // 100 meters.
        requestLocation(5 * 60 * 1000, 100);
    }

    @Override
    public void requestLocation(long minTime, float minDistance) {
        // The LocationManager is fetched lazily; deactivate nulls it, so the next request fetches
        // it again. Without an activity it stays null, and the resulting exception, like a
        // SecurityException from a missing location permission, is caught below.
        if (locMgr == null) {
            Activity activity = getActivity();
            if (activity != null)
                locMgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // Only the network provider is used, with this fragment receiving the updates.
            locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String addMarker(String name, CustomLatLng cLatLng, int type) {
        // Returns null instead of an id while the map is not ready.
        if (gMap == null) {
            Timber.e("addMarker params is error");
            return null;
        }
        BitmapDescriptor markerIcon = null;
        // Type 0 gives the default red pin anchored at its bottom; any other type uses the
        // drawable from getMarkerResource, centered on the point by the 0.5/0.5 anchor below.
        if (type != 0) {
            markerIcon = BitmapDescriptorFactory.fromResource(getMarkerResource(type));
        } else {
            markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        }
        MarkerOptions markerOptions = new MarkerOptions();
        // Coordinates pass through latLng2Map before becoming a Google LatLng, as they also do in
        // changeCamera and setCircle.
        LatLng latLng = cLatLng2LatLng(cLatLng.latLng2Map());
        markerOptions.position(latLng).icon(markerIcon).draggable(true);
        if (!TextUtils.isEmpty(name)) {
            markerOptions.title(name);
        }
        if (type != 0) {
            markerOptions.anchor(0.5f, 0.5f);
        }
        Marker marker = gMap.addMarker(markerOptions);
        // isNeedShowInfo decides whether the marker's info window opens as soon as it is added.
        if (isNeedShowInfo(type)) {
            marker.showInfoWindow();
        }
        if (visibleMarker != null) {
            visibleMarker.put(marker.getId(), marker);
        }
        // This id is the handle that callers pass to removeMarker and setIcon.
        return marker.getId();
    }

    @Override
    public void removeMarker(String id) {
        // Unknown ids are ignored.
        if (visibleMarker != null && visibleMarker.get(id) != null) {
            visibleMarker.get(id).remove();
            visibleMarker.remove(id);
        }
    }

    @Override
    public void setIcon(String id, int type) {
        // Same icon choice as addMarker, but the anchor is left as it was.
        if (visibleMarker != null && visibleMarker.get(id) != null) {
            BitmapDescriptor markerIcon = null;
            if (type != 0) {
                markerIcon = BitmapDescriptorFactory.fromResource(getMarkerResource(type));
            } else {
                markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
            }
            visibleMarker.get(id).setIcon(markerIcon);
        }
    }

    @Override
    public void changeCamera(CustomLatLng cLatLng, boolean animate) {
        try {
            // A single point always uses zoom 15, tilt 0 and bearing 0.
            float gMapZoom = 15;
            LatLng latLng = cLatLng2LatLng(cLatLng.latLng2Map());
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng,
                    gMapZoom, 0, 0));
            animateCamera(update, null, animate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeCamera(ArrayList<CustomLatLng> arrayLatLng, boolean animate) {
        if (arrayLatLng == null || arrayLatLng.isEmpty())
            return;
        // One point takes the fixed-zoom path, since bounds around a single point have no extent
        // to fit.
        if (arrayLatLng.size() == 1) {
            changeCamera(arrayLatLng.get(0), animate);
            return;
        }
        CameraUpdate update = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (CustomLatLng latLng : arrayLatLng) {
            builder.include(cLatLng2LatLng(latLng.latLng2Map()));
        }
        // 10 pixels of padding around the bounds. newLatLngBounds with padding throws if the map
        // has not been laid out yet, and that exception is caught below.
        final int WIDTH = 10;
        try {
            update = CameraUpdateFactory.newLatLngBounds(builder.build(), // 设置新的视角参数
                    WIDTH);// 移动地图
            animateCamera(update, null, animate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCircle(CustomLatLng cLatLng, double radius) {
        LatLng latLng = cLatLng2LatLng(cLatLng.latLng2Map());
        setCircle(latLng, radius);
    }

    @Override
    public void setCircleRadius(int radius) {
        // Does nothing until setCircle has created a circle.
        if (circle == null)
            return;
        circle.setRadius(radius);
        invalidate();
    }

    @Override
    public void removeCircle() {
        if (circle != null) {
            circle.remove();
            // Nulled so that setCircleRadius stops acting on a removed circle.
            circle = null;
        }
    }

    @Override
    public void requestInputTips(String name) {
        try {
            ArrayList<String> tipsResult = new ArrayList<String>();
            // Synchronous lookup of up to 5 matches on the calling thread. The geocoder is only
            // created in initGoogleMap, so an earlier call throws into the catch. Empty results
            // return without notifying the listener.
            List<Address> address = geocoder.getFromLocationName(name, 5);
            if (address == null || address.isEmpty())
                return;
            for (Address add : address) {
                add.getLatitude();
                add.getLongitude();
                tipsResult.add(parseAddress(add));
            }
            if (mInputTipsListener != null)
                mInputTipsListener.onSuggestionsData(tipsResult);
        } catch (Exception e) {
            Timber.e(e, "requestInputTips Exception");
        }
    }

    @Override
    public void doSearchQuery(String name, int count) {
        try {
            ArrayList<CustomLatLng> returnPoints = new ArrayList<CustomLatLng>();
            // Each of up to count matches gets a default red marker titled with its address, then
            // the camera animates to fit all of them.
            List<Address> address = geocoder.getFromLocationName(name, count);
            if (address == null || address.isEmpty())
                return;
            for (Address add : address) {
                double latitude = add.getLatitude();
                double longitude = add.getLongitude();
                String addText = parseAddress(add);
                CustomLatLng cLatLng = new CustomLatLng(true, latitude, longitude);
                addMarker(addText, cLatLng, 0);
                returnPoints.add(cLatLng);
            }
            if (!returnPoints.isEmpty())
                changeCamera(returnPoints, true);
        } catch (Exception e) {
            Timber.e(e, "doSearchQuery Exception");
        }
    }

    @Override
    public void doReGeocodeSearch(final CustomLatLng cLatLng) {
        // Geocoder.getFromLocation blocks on the network, so it runs on a new thread, and the
        // result goes back to the handler's thread through mGeocoderHandler.
        new Thread() {
            @Override
            public void run() {
                List<Address> addresses = null;
                try {
                    CustomLatLng latLng = cLatLng.latLng2Map();
                    // The lookup uses the latLng2Map result, but the message carries the original
                    // cLatLng values, so the listener gets back the coordinates it passed in.
                    addresses = geocoder.getFromLocation(latLng.getLatitude(), latLng.getLongitude(), 1);
                } catch (IOException e) {
                    Timber.e(e, "ReverseGeocodingTask IOException");
                }
                // After an IOException or an empty result, an empty string is sent as the address.
                String address = "";
                if (addresses != null && addresses.size() > 0) {
                    address = (parseAddress(addresses.get(0)));
                }
                Message msg = Message.obtain();
                msg.setTarget(mGeocoderHandler);
                // what = 1 is the only code GeocoderHandler acts on.
                msg.what = 1;
                Bundle bd = new Bundle();
                bd.putString("address", address);
                bd.putDouble("latitude", cLatLng.getLatitude());
                bd.putDouble("longitude", cLatLng.getLongitude());
                msg.setData(bd);
                msg.sendToTarget();
            }
        }.start();
    }

    @Override
    public void zoomTo(float level) {
        // The requested level is lowered by 2 before it is applied, e.g. zoomTo(17) sets Google
        // zoom 15.
        CameraUpdate update = CameraUpdateFactory.zoomTo(level - 2);
        animateCamera(update, null, true);
    }

    @Override
    public void setMyLocationEnabled(boolean enable) {
        mMyLocationEnable = enable;
        // Applied now only once the map has loaded; otherwise onMapLoaded → setupMap applies the
        // stored flag.
        if (gMap != null && mMapLoaded) {
            gMap.setMyLocationEnabled(enable);
        }
    }

    /**
     * Fragment initialize
     */
    private void initView(View fragment, Bundle savedInstanceState) {
        // The MapView needs onCreate with the saved state before getMapAsync; the map then arrives
        // in onMapReady.
        mapView = fragment.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(this);
    }

    /**
     * Google Map initialize
     */
    private void initGoogleMap() {
        if (gMap != null) {
            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            gMap.setOnMapLoadedCallback(this);
            gMap.setOnMarkerClickListener(this);
            gMap.setOnInfoWindowClickListener(this);
            gMap.setInfoWindowAdapter(this);
            gMap.setOnCameraChangeListener(this);
        }
        // The geocoder is created here, so geocoding calls made before onMapReady find it null.
        geocoder = new Geocoder(getActivity());
    }

    /**
     * Set up the location source and the my-location layer
     */
    public void setupMap() {
        // Called from onMapLoaded. Making this fragment the location source routes the my-location
        // layer through activate and deactivate, so its dot comes from network-provider fixes.
        if (gMap != null) {
            gMap.setLocationSource(this);
            gMap.getUiSettings().setMyLocationButtonEnabled(true);
            gMap.setMyLocationEnabled(mMyLocationEnable);
        }
    }

    /**
     * Parse Address
     */
    private String parseAddress(Address add) {
        if (add == null) {
            return "";
        }
        try {
            StringBuffer addressBuffer = new StringBuffer();
            // getMaxAddressLineIndex is the last line index, or -1 if there are none. It is capped
            // at 2, so at most three lines are joined, from the highest index down to 0 with
            // commas between them. For example, index 1 gives "line1,line0", and -1 skips the loop
            // and returns "".
            int length = add.getMaxAddressLineIndex();
            if (length > 2) {
                length = 2;
            }
            while (length >= 0) {
                addressBuffer.append(add.getAddressLine(length));
                if (length != 0) {
                    addressBuffer.append(",");
                }
                --length;
            }
            return addressBuffer.toString();
        } catch (Exception e) {
            Timber.e(e, "parseAddress Exception");
            return "";
        }
    }

    /**
     * CustomLatLng transform LatLng
     */
    private LatLng cLatLng2LatLng(CustomLatLng c) {
        return new LatLng(c.getLatitude(), c.getLongitude());
    }

    private void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback, boolean animate) {
        if (gMap == null)
            return;
        if (animate) {
            // Animates over 2000 ms; otherwise the camera jumps at once.
            gMap.animateCamera(update, 2000, callback);
        } else {
            gMap.moveCamera(update);
        }
    }

    private void setCircle(LatLng latLng, double radius) {
        if (gMap != null) {
            // Semi-transparent green with alpha 50 of 255 for both stroke and fill, and a 5 px
            // stroke.
            circle = gMap.addCircle(new CircleOptions().center(latLng) //设置圆的中心点。
                    .radius(radius) //设置圆的半径。
                    .strokeColor(Color.argb(50, 44, 155, 122))//设置圆的边框颜色
                    .fillColor(Color.argb(50, 68, 198, 151))//设置圆的填充颜色。
                    .strokeWidth(5));//设置边框宽度
        }
    }

    @Override
    public float getZoomLevel(int radius) {
        // Maps a radius in meters to a zoom band, e.g. 300 gives 16, 1500 gives 14 and 5000 gives
        // 12; the bands roughly double in width for each level.
        if (radius <= 200) {
            return 17.0f;
        } else if (radius <= 500) {
            return 16.0f;
        } else if (radius <= 1000) {
            return 15.0f;
        } else if (radius <= 2000) {
            return 14.0f;
        } else if (radius <= 4000) {
            return 13.0f;
        } else {
            return 12.0f;
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // The map calls this when the my-location layer turns on; it starts the default
        // 5-minute/100-meter updates.
        mListener = listener;
        requestLocation();
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (locMgr != null) {
            locMgr.removeUpdates(this);
        }
        // Nulled so that the next requestLocation fetches the manager again.
        locMgr = null;
    }

    /**
     * Delivers reverse geocoding results on the thread that created the fragment
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The bundle keys match those written in doReGeocodeSearch; any other what value is
            // ignored.
            switch (message.what) {
                case 1:
                    Bundle bd = message.getData();
                    String addText = bd.getString("address");
                    double latitude = bd.getDouble("latitude");
                    double longitude = bd.getDouble("longitude");
                    if (mGeocodeSearchListener != null) {
                        // Built with the two-argument constructor, unlike the map-click,
                        // marker-click and camera callbacks, which pass true first.
                        mGeocodeSearchListener.onReGeocodeSearched(new CustomLatLng(latitude, longitude), addText);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            if (mListener != null) {
                // Inside China, the fix is converted from WGS-84 to GCJ-02 in place before it
                // reaches the map's layer. latitude and longitude were read earlier, so
                // mLocationListener still gets the unconverted values.
                if (GeoPoint.insideChina(latitude, longitude)) {
                    double[] gcj02 = GeoPointUtil.WGS84ToGCJ02(latitude, longitude);
                    location.setLatitude(gcj02[0]);
                    location.setLongitude(gcj02[1]);
                }
                mListener.onLocationChanged(location);
            }
            if (mLocationListener != null) {
                mLocationListener.onLocationChanged(new CustomLatLng(latitude, longitude));
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map arrives asynchronously; only from here on is gMap non-null.
        this.gMap = googleMap;
        initGoogleMap();
    }

    @Override
    public void onMapLoaded() {
        // setupMap waits for this callback, so the my-location layer, and with it location
        // updates, start only after the map has loaded.
        mMapLoaded = true;
        setupMap();
        if (mLoadedListener != null)
            mLoadedListener.onMapLoaded();
    }

    @Override
    public void onMapClick(LatLng point) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(new CustomLatLng(true, point.latitude, point.longitude));
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null from both adapter methods makes the map draw its default info window
        // showing the marker title.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker arg0) {
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning false below keeps the map's default marker-click handling, which also moves
        // the camera to the marker.
        if (mShowInfoWindow) {
            marker.showInfoWindow();
        }
        if (mMarkerClickListener != null) {
            if (marker != null) {
                mMarkerClickListener.onMarkerClick(marker.getId(), marker.getTitle(), new CustomLatLng(true, marker.getPosition().latitude, marker.getPosition().longitude));
            }
        }
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraPosition != null && cameraPosition.target != null) {
            lastCameraLatitude = cameraPosition.target.latitude;
            lastCameraLongitude = cameraPosition.target.longitude;
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(
                        new CustomLatLng(true, lastCameraLatitude, lastCameraLongitude));
            }
            // Debounce: changes at 0, 200 and 400 ms cancel the earlier posts, so the finish
            // report runs once, at 1000 ms, with the target from the 400 ms change.
            mHandler.removeCallbacks(cameraFinishRunnable);
            mHandler.postDelayed(cameraFinishRunnable, 600);
        }
    }
}
