/*
 * Implements the base map fragment's operations on top of the HMS map, location and site SDKs. It
 * hosts a MapView, forwards fragment lifecycle calls to it, and converts CustomLatLng values to
 * SDK LatLng values for markers, the circle and camera moves. Setup happens in stages:
 * onCreateView attaches the view and asks for the map asynchronously, onMapReady registers
 * listeners and creates the search service, and onMapLoaded applies styling and the location
 * layer. Each location request asks for a single high-accuracy fix, which goes to the map's
 * location layer and to the base class listener, and then updates stop. Map events, marker clicks
 * and reverse-geocode results are converted back to CustomLatLng and passed to listeners inherited
 * from the base class.
 */
package com.wellelio.nutapp.map;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.HWLocation;
import com.huawei.hms.location.LocationAvailability;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.maps.CameraUpdate;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.LocationSource;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.MapsInitializer;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.model.BitmapDescriptor;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.Circle;
import com.huawei.hms.maps.model.CircleOptions;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.MyLocationStyle;
import com.huawei.hms.site.api.SearchResultListener;
import com.huawei.hms.site.api.SearchService;
import com.huawei.hms.site.api.SearchServiceFactory;
import com.huawei.hms.site.api.model.Coordinate;
import com.huawei.hms.site.api.model.QuerySuggestionRequest;
import com.huawei.hms.site.api.model.QuerySuggestionResponse;
import com.huawei.hms.site.api.model.SearchStatus;
import com.huawei.hms.site.api.model.Site;
import com.huawei.hms.support.api.location.common.LocationJsonUtil;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * @ClassName HWMapFragment
 * @Description 华为地图
 */
public class HWMapFragment  extends BaseMapFragment
        implements LocationSource, OnMapReadyCallback,
        HuaweiMap.OnMapLoadedCallback, HuaweiMap.OnMapClickListener,
        HuaweiMap.OnMarkerClickListener, HuaweiMap.OnInfoWindowClickListener,
        HuaweiMap.OnCameraChangeListener, HuaweiMap.OnCameraIdleListener {
    /**
     * Key under which the MapView keeps its own state inside the fragment's saved bundle;
     * onSaveInstanceState writes it and initView reads it back.
     */
    private final static String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    private MapView mMapView;
    /**
     * Null until onMapReady; most map operations return early or do nothing while it is null.
     */
    private HuaweiMap hwMap;
    /**
     * Set in onMapLoaded; setMyLocationEnabled touches the map only once this is true.
     */
    private boolean mMapLoaded;
    /**
     * Listener the map hands over in activate and that deactivate clears; each new fix and each
     * mapClear push myLocation to it so the location layer is drawn.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private Circle mCircle;
    // 当前坐标
    private Location myLocation;
    // 华为定位对象
    private FusedLocationProviderClient hwLocationClient;
    /**
     * Built on the first request and reused for all later requests.
     */
    private LocationRequest hwLocationRequest;
    /**
     * Markers added through addMarker, keyed by the id string returned to the caller; removeMarker
     * and setIcon look markers up here, and mapClear empties it along with the map.
     */
    private Map<String, Marker> visibleMarker = new HashMap<>();

    /**
     * Created in onMapReady, so reverse geocoding needs the map to be ready first.
     */
    private SearchService searchService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDK initialization and the API key are set here because onCreate runs before
        // onCreateView, where the MapView is inflated and created.
        MapsInitializer.initialize(getActivity());
        MapsInitializer.setApiKey(getString(R.string.hwmap_access_token));
    }

    @Override
    public void onDestroy() {
        // Location updates are stopped before the view is destroyed, so no further fixes arrive
        // after the fragment is gone.
        if (hwLocationClient != null) {
            hwLocationClient.removeLocationUpdates(mLocationCallback);
        }
        hwLocationClient = null;
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses a bundle already stored under the key or stores a fresh one, so the MapView
        // writes its state into the fragment's saved state where initView finds it.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }
        mMapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This method and the ones that follow, through onLowMemory, pass each fragment lifecycle
        // step to the MapView, which needs them to manage its rendering and resources.
        mMapView.onStart();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
    // 华为 UI
    // ====================================================================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hwmap_view, container, false);
        // initView has to run first, because the MapView must receive onCreate before getMapAsync
        // is called.
        initView(view, savedInstanceState);
        initMapBox();
        return view;
    }

    private void initView(View rootView, Bundle savedInstanceState) {
        mMapView = rootView.findViewById(R.id.mapView);
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        // Receives null on a fresh start, or the nested bundle restored from an earlier
        // onSaveInstanceState.
        mMapView.onCreate(mapViewBundle);
        mMapView.setBackgroundResource(R.drawable.shape_stroke_rounded_mapview);
    }

    private void initMapBox() {
        mMapView.getMapAsync(this);
    }

    /**
     * Copies latitude and longitude as given; the callers in this class pass values that have
     * already gone through latLng2Map.
     */
    private LatLng cLatLng2LatLng(CustomLatLng cLatLng) {
        return new LatLng(cLatLng.getLatitude(), cLatLng.getLongitude());
    }

    private void animateCamera(CameraUpdate cameraUpdate, HuaweiMap.CancelableCallback cancelableCallback,
                               boolean animate) {
        // Calls made before onMapReady are dropped.
        if (hwMap == null) return;

        // Both branches call animateCamera. The animated one adds a fixed 1000 ms duration and the
        // optional callback, and the other uses the SDK's defaults.
        if (animate) {
            // 支持动画
            hwMap.animateCamera(
                    cameraUpdate,
                    1000,
                    cancelableCallback);
        } else {
            // 不支持动画
            hwMap.animateCamera(cameraUpdate);
        }
    }

    private void setCircle(LatLng latLng, float radius) {
        if (hwMap != null) {
            // Each call replaces the previous circle, so mCircle is the only one. setCircleRadius
            // and removeCircle act on that one.
            if (mCircle != null) {
                mCircle.remove();
            }
            // Stroke and fill both use alpha 50 of 255, so the circle stays translucent over the
            // map; the stroke width is 5.
            mCircle = hwMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeColor(Color.argb(50, 44, 155, 122))
                    .fillColor(Color.argb(50, 68, 198, 151))
                    .strokeWidth(5));
        }
    }

    /**
     * Called by setCircleRadius after a radius change; it does nothing here.
     */
    @Override
    public void invalidate() {

    }

    @Override
    public void onMapReady(HuaweiMap huaweiMap) {
        // Registers this fragment for every map event it handles. The location layer starts off,
        // and onMapLoaded later applies the requested setting.
        hwMap = huaweiMap;
        hwMap.setMyLocationEnabled(false);
        hwMap.setOnMapLoadedCallback(this);
        hwMap.setOnInfoWindowClickListener(this);
        hwMap.setOnMarkerClickListener(this);
        hwMap.setOnMapClickListener(this);
        hwMap.setOnCameraChangeListener(this);
        hwMap.setOnCameraIdleListener(this);
        // Created with the same access token as the map.
        searchService = SearchServiceFactory.create(getActivity(), getString(R.string.hwmap_access_token));
    }

    /**
     * Runs from onMapLoaded. Setting this fragment as the location source makes the map call
     * activate when the location layer turns on and deactivate when it turns off.
     */
    private void setupAMap() {
        if (hwMap != null) {
            // 自定义系统定位小蓝点
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.location_marker));
            hwMap.setMyLocationStyle(myLocationStyle);
            hwMap.setLocationSource(this);// 设置定位资源
            hwMap.getUiSettings().setMyLocationButtonEnabled(false);// 是否展示定位按钮
            hwMap.getUiSettings().setZoomControlsEnabled(false);// 是否展示缩放UI
            // mMyLocationEnable is applied here when the map loads, and by setMyLocationEnabled
            // after that.
            hwMap.setMyLocationEnabled(mMyLocationEnable);// 是否显示定位层
        }
    }

    @Override
    public void onMapLoaded() {
        // Set before setupAMap, so a setMyLocationEnabled call made from the loaded listener goes
        // straight to the map.
        mMapLoaded = true;
        // 设置地图属性
        setupAMap();
        // The base class listener is told only after styling and the location layer are applied.
        if (mLoadedListener != null) {
            mLoadedListener.onMapLoaded();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mMapClickListener != null) {
            // Map clicks are passed on as a CustomLatLng built with true as its first argument, as
            // are marker, camera and geocode positions; fixes from the location client use false.
            mMapClickListener.onMapClick(new CustomLatLng(true, latLng.latitude, latLng.longitude));
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // TODO 点击InfoWindow回调
    }

    /**
     * make toast has internet conn error waring
     *
     * @param rCode
     */
    private void showError(String tag, int rCode) {
        // Returns without logging when the fragment is no longer attached to an activity.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Codes 27 and 32 get their own messages. Any other code is logged and shown with the
        // number appended, so code 5 gives the unknown-error text ending in 5.
        switch (rCode) {
            case 27:// 搜索失败
                Timber.e(tag + ":搜索失败,请检查网络连接！");
                ToastUtils.debugErr(activity, "搜索失败,请检查网络连接！");
                break;
            case 32:
                Timber.e(tag + ":key验证无效！");
                ToastUtils.debugErr(activity, "key验证无效！");
                break;
            default:
                Timber.e(tag + ":未知错误，请稍后重试!错误码为" + rCode);
                ToastUtils.debugErr(activity, "未知错误，请稍后重试!错误码为" + rCode);
        }
    }

    private void reverseGeocode(final LatLng latLng) {
        // The search runs asynchronously and answers through resultListener. searchService must
        // already exist, which is true only after onMapReady.
        QuerySuggestionRequest querySuggestionRequest = new QuerySuggestionRequest();
        // The query text is DEFAULT_QUERY_CITY, which mLocationCallback sets to the city of the
        // latest fix; before any fix it holds whatever value the base class starts it with.
        querySuggestionRequest.setQuery(DEFAULT_QUERY_CITY);
        querySuggestionRequest.setLocation(new Coordinate(latLng.latitude, latLng.longitude));
        // The search is biased around the point rather than strictly bounded to it. Failures reach
        // the listener with "" as the address.
        querySuggestionRequest.setRadius(20);
        querySuggestionRequest.setChildren(false);
        querySuggestionRequest.setStrictBounds(false);
        querySuggestionRequest.setCountries(null);
        //Set up a search result listener.
        SearchResultListener<QuerySuggestionResponse> resultListener = new SearchResultListener<QuerySuggestionResponse>() {
            //Define the callback for success in a search.
            @Override
            public void onSearchResult(QuerySuggestionResponse results) {
                // Null or empty results report "". Only the first site's formatted address
                // goes to the listener, with the originally requested point.
                List<Site> sites = results == null ? null : results.getSites();
                if (sites != null && sites.size() > 0) {
                    // Every returned site is logged by id and name, but only the first one is
                    // used.
                    for (Site site : sites) {
                        Timber.i(String.format("siteId: '%s', name: %s\r\n", site.getSiteId(), site.getName()));
                    }
                    if (mGeocodeSearchListener != null) {
                        CustomLatLng cLatLonPoint = new CustomLatLng(true, latLng.latitude, latLng.longitude);
                        mGeocodeSearchListener.onReGeocodeSearched(cLatLonPoint, sites.get(0).getFormatAddress());
                    }
                } else {
                    onSearchError(null);
                }
            }

            //Define the callback for an exception in a search.
            @Override
            public void onSearchError(SearchStatus status) {
                // status is null when onSearchResult calls this for an empty response.
                if (status != null) {
                    Timber.i("Error : " + status.getErrorCode() + " " + status.getErrorMessage());
                }
                if (mGeocodeSearchListener != null) {
                    mGeocodeSearchListener.onReGeocodeSearched(new CustomLatLng(true, latLng.latitude, latLng.longitude), "");
                }
            }
        };
        //Call the place search suggestion API.
        searchService.querySuggestion(querySuggestionRequest, resultListener);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Forwards the marker's id string, which is the same key addMarker returned, along with
        // its title and position.
        if (mMarkerClickListener != null && marker != null
                && marker.getPosition() != null) {
            CustomLatLng cLatLng = new CustomLatLng(true, marker.getPosition().latitude,
                    marker.getPosition().longitude);
            mMarkerClickListener.onMarkerClick(marker.getId()+"",
                    marker.getTitle(), cLatLng);
        }
        // Returning false leaves the click unconsumed, so the map's default marker handling still
        // runs.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Fires repeatedly while the camera moves; onCameraIdle reports the final position through
        // onCameraChangeFinish.
        if (cameraPosition != null && cameraPosition.target != null) {
            double latitude = cameraPosition.target.latitude;
            double longitude = cameraPosition.target.longitude;
            if (mCameraChangeListener != null) {
                CustomLatLng cLatLng = new CustomLatLng(true, latitude, longitude);
                mCameraChangeListener
                        .onCameraChange(cLatLng);
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Reads the position from the map itself because the idle callback carries no argument.
        CameraPosition cameraPosition = hwMap.getCameraPosition();
        if (cameraPosition != null && cameraPosition.target != null) {
            double latitude = cameraPosition.target.latitude;
            double longitude = cameraPosition.target.longitude;
            //下面是你移动完成的时的地理位置
            if (mCameraChangeListener != null) {
                CustomLatLng cLatLng = new CustomLatLng(true, latitude, longitude);
                mCameraChangeListener
                        .onCameraChangeFinish(cLatLng);
            }
        }
    }

    // 华为 UI
    // ====================================================================================================================================================

    // SDK 配置
    // ====================================================================================================================================================
    @Override
    public void mapClear() {
        // clear removes everything drawn on the map, so the marker ids in visibleMarker go stale
        // and are dropped too.
        if (hwMap != null) {
            hwMap.clear();
            visibleMarker.clear();
            // myLocation is null until the first fix arrives.
            if (mListener != null) {
                // 重置当前定位图标
                mListener.onLocationChanged(myLocation);
            }
        }
    }

    @Override
    public void removeUpdates() {
        // Nulling the client after removing updates makes the next requestLocation obtain a new
        // one; mLocationCallback calls this after each result.
        if (hwLocationClient != null) {
            hwLocationClient.removeLocationUpdates(mLocationCallback);
        }
        hwLocationClient = null;
    }

    @Override
    public void requestLocation() {
        // Delegates with a 300000 ms interval and a displacement of 100.
        requestLocation(300000, 100);
    }

    @Override
    public void requestLocation(long interval, float smallestDisplacement) {
        // If obtaining the client throws, the error is printed and the method continues with no
        // client, so no request is made.
        if (hwLocationClient == null) {
            try {
                hwLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (hwLocationRequest == null) {
            // These values are set once, when the request is first created, and later calls reuse
            // the same request.
            hwLocationRequest = new LocationRequest();
            // 设置定位精度
            hwLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // 只定位一次
            hwLocationRequest.setNumUpdates(1);
            // 设置发起定位请求的间隔，单位毫秒
            hwLocationRequest.setInterval(60000);
        }
        if (hwLocationClient != null) {
            // Updates are requested only after the availability query succeeds, whatever
            // availability it reports.
            hwLocationClient.getLocationAvailability()
                    .addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
                        @Override
                        public void onSuccess(LocationAvailability locationAvailability) {
                            // removeUpdates or onDestroy may have removed the client while the
                            // query was pending.
                            if (hwLocationClient == null) {
                                return;
                            }
                            // Results are delivered on the main looper, so mLocationCallback runs
                            // on the UI thread.
                            hwLocationClient.requestLocationUpdates(hwLocationRequest, mLocationCallback,
                                    Looper.getMainLooper());
                        }
                    });
        }
    }

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Picks one fix from the batch. It starts with the first fix, switches to a later fix
            // with positive accuracy when the current choice has none, and switches to a smaller
            // positive accuracy when both are positive. For accuracies 0, 30 and 12 the choice
            // goes 0, then 30, then 12.
            HWLocation tempLocation = null;
            List<HWLocation> mHWLocation = locationResult.getHWLocationList();
            for (HWLocation location : mHWLocation) {
                if (tempLocation == null) {
                    tempLocation = location;
                } else {
                    // 选取精度半径较小的点
                    if (tempLocation.getAccuracy() > 0 && location.getAccuracy() > 0) {
                        if (tempLocation.getAccuracy() > location.getAccuracy()) {
                            tempLocation = location;
                        }
                    } else {
                        if (location.getAccuracy() > 0) {
                            tempLocation = location;
                        }
                    }
                }
            }
            // The city of the chosen fix becomes the query text that reverseGeocode uses.
            DEFAULT_QUERY_CITY = tempLocation.getCity();
            myLocation = LocationJsonUtil.convertLocation(tempLocation);
            CustomLatLng cLatLng = new CustomLatLng(false, myLocation.getLatitude(), myLocation.getLongitude());
            myLocation.setLatitude(cLatLng.getLatitude());
            myLocation.setLongitude(cLatLng.getLongitude());
            // The map's location layer receives the fix as a Location and the base class listener
            // receives it as a CustomLatLng; updates are then removed, so each request yields one
            // fix.
            if (mListener != null) {
                mListener.onLocationChanged(myLocation);
            }

            if (mLocationListener != null) {
                mLocationListener.onLocationChanged(new CustomLatLng(false,
                        myLocation.getLatitude(), myLocation.getLongitude()));
            }
            // 定位后就移除吧
            removeUpdates();
        }

    };

    @Override
    public String addMarker(String label, CustomLatLng cLatLng, int type) {
        // Returns null instead of an id when the map is not ready.
        if (hwMap == null) {
            Timber.e("addMarker params is error");
            return null;
        }
        BitmapDescriptor mapPin;// 标记样式
        // Type 0 selects the default red pin; any other type takes its drawable from
        // getMarkerResource.
        if (type != 0) {
            mapPin = BitmapDescriptorFactory.fromResource(getMarkerResource(type));
        } else {
            mapPin = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(cLatLng2LatLng(cLatLng.latLng2Map()))
                .icon(mapPin);

        if (!TextUtils.isEmpty(label)) {
            markerOptions.title(label);
        }

        // Only custom icons are centred on the point; the default pin keeps the SDK's default
        // anchor.
        if (type != 0){
            markerOptions.anchor(0.5f, 0.5f);// 锚点设为图标中心
        }

        Marker marker = hwMap.addMarker(markerOptions);

        // isNeedShowInfo decides, per type, whether the info window opens right away.
        if (isNeedShowInfo(type)) {
            marker.showInfoWindow();
        }
        if (visibleMarker != null) {
            visibleMarker.put(marker.getId() + "", marker);
        }
        // The marker's id as a string is the handle callers pass to removeMarker and setIcon.
        return marker.getId() + "";
    }

    @Override
    public void removeMarker(String uuid) {
        // Unknown or already removed ids, including ids cleared by mapClear, are ignored.
        if (visibleMarker != null && visibleMarker.get(uuid) != null) {
            visibleMarker.get(uuid).remove();
            visibleMarker.remove(uuid);
        }
    }

    @Override
    public void setIcon(String uuid, int type) {
        if (visibleMarker != null && visibleMarker.get(uuid) != null) {
            BitmapDescriptor mapPin;// 标记样式
            // Same type rule as addMarker, but the anchor stays as it was set when the marker was
            // added.
            if (type != 0) {
                mapPin = BitmapDescriptorFactory.fromResource(getMarkerResource(type));
            } else {
                mapPin = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
            }
            visibleMarker.get(uuid).setIcon(mapPin);
        }
    }

    @Override
    public void changeCamera(CustomLatLng cLatLng, boolean animation) {
        if (cLatLng == null) return;
        CustomLatLng cLatLng1 = cLatLng.latLng2Map();
        LatLng latLng = cLatLng2LatLng(cLatLng1);
        // Centres on the point at zoom 15 with no tilt and north up.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLng)
                .zoom(15)
                .tilt(0)
                .bearing(0)
                .build());

        animateCamera(cameraUpdate, null, animation);
    }

    @Override
    public void changeCamera(ArrayList<CustomLatLng> cLatLngs, boolean animation) {
        if (cLatLngs == null || cLatLngs.isEmpty()) return;
        // A single point takes the fixed-zoom path; two or more points are framed by their
        // bounding box with 10 pixels of padding.
        if (cLatLngs.size() == 1) {
            changeCamera(cLatLngs.get(0), animation);
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (CustomLatLng cLatLng : cLatLngs) {
                boundsBuilder.include(cLatLng2LatLng(cLatLng.latLng2Map()));
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 10);
            animateCamera(cameraUpdate, null, animation);
        }
    }

    @Override
    public float getZoomLevel(int radiusMeter) {
        // Picks the first band the radius fits. For example, 750 m is over 500 and at most 1000,
        // so the zoom is 16, while 5000 m falls through to 13.
        float zoomLevel = 13;
        if (radiusMeter <= 200) {
            zoomLevel = 18;
        } else if (radiusMeter <= 500) {
            zoomLevel = 17;
        } else if (radiusMeter <= 1000) {
            zoomLevel = 16;
        } else if (radiusMeter <= 2000) {
            zoomLevel = 15;
        } else if (radiusMeter <= 4000) {
            zoomLevel = 14;
        } else{
            zoomLevel = 13;
        }
        return zoomLevel;
    }

    @Override
    public void setCircle(CustomLatLng centerLatlng, double radius) {
        // The radius is narrowed from double to float for the circle options.
        setCircle(cLatLng2LatLng(centerLatlng.latLng2Map()), (float) radius);
    }

    @Override
    public void setCircleRadius(int radius) {
        // Does nothing when no circle exists and only resizes the current one.
        if (mCircle != null) {
            mCircle.setRadius(radius);
            invalidate();
        }
    }

    @Override
    public void removeCircle() {
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
    }

    @Override
    public void doReGeocodeSearch(CustomLatLng cLatLng) {
        // Converted with latLng2Map before the search, the same way marker and camera positions
        // are.
        CustomLatLng cLatLng1 = cLatLng.latLng2Map();
        reverseGeocode(new LatLng(cLatLng1.getLatitude(), cLatLng1.getLongitude()));
    }

    @Override
    public void requestInputTips(String newText) {
    }

    @Override
    public void doSearchQuery(String search, int pageIndex) {
    }

    @Override
    public void zoomTo(float zoom) {
        // Always animated, with the fixed 1000 ms duration.
        animateCamera(CameraUpdateFactory.zoomTo(zoom), null, true);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        // The flag is kept even before the map loads, and setupAMap applies it then.
        mMyLocationEnable = enabled;
        if (hwMap != null && mMapLoaded) {
            hwMap.setMyLocationEnabled(enabled);
        }
    }

    @Override
    public String getFragmentTag() {
        return "HWMapFragment";
    }
    // SDK Callback
    // ====================================================================================================================================================
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The map calls this once it uses this fragment as its location source; each activation
        // starts a new single-fix request.
        mListener = listener;
        requestLocation();
    }

    @Override
    public void deactivate() {
        // Clearing the listener stops further fixes from reaching the location layer, and
        // removeUpdates cancels any pending request.
        mListener = null;
        removeUpdates();

    }
    // SDK Callback
    // ====================================================================================================================================================
}
