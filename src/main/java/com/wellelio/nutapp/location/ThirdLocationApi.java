/*
 * Requests a single device location fix from one of three providers, chosen at call time: Huawei
 * fused location on Huawei-branded phones, AMap when the current user's map source is AMap, and
 * Mapbox otherwise. Each provider client and request is built on first use and then cached, so the
 * accuracy priority must be set before the first request. Whichever handler receives a fix first
 * calls stopThirdLocation, logs the location through DeviceLocationManager, passes it to the
 * DeviceLocationCallback and records a stats event timed from requestLocationBeginTime.
 * stopThirdLocation repeats the same provider choice, so the brand check and the user's map source
 * must give the same answer at request and stop time.
 */
package com.wellelio.nutapp.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import java.util.List;

import cn.bingerz.android.geopoint.GeoPoint;
import cn.bingerz.android.geopoint.Utils.GeoPointUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationAvailability;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * Acts as the AMap listener itself, so AMap fixes arrive in onLocationChanged, while Huawei and
 * Mapbox fixes arrive through mLocationCallback and LocationChangeCallback.
 */
public class ThirdLocationApi implements AMapLocationListener {
    private Context mContext;
    private DeviceLocationCallback mDeviceLocationCallback;

    private AMapLocationClient aMapLocationClient;

    // 华为定位获取当前位置的API
    private FusedLocationProviderClient hwLocationClient;
    private LocationRequest hwLocationRequest;

    // Mapbox定位获取当前位置的API
    private LocationEngine mapboxLocationEngine;
    private LocationChangeCallback mbLocationCallback;
    private LocationEngineRequest mbLocationEngineRequest;

    // 100: 高精度, 102: 低功耗, 其他: 平衡
    private int mPriorityAccuracy = 100;
    /**
     * Millisecond timestamp taken at the end of requestThirdLocation; each result handler passes
     * it to statsRequestLocationEvent as the start of the request.
     */
    private long requestLocationBeginTime;

    public ThirdLocationApi(Context context, DeviceLocationCallback deviceLocationCallback) {
        this.mContext = context;
        this.mDeviceLocationCallback = deviceLocationCallback;
    }

    /**
     * Created once and cached: mPriorityAccuracy 100 selects high accuracy, while 102 and every
     * other value select battery saving. The client is set to deliver a single fix. If the
     * constructor throws, null is returned and the next call tries again.
     */
    private AMapLocationClient getAMapLocationClient() {
        if (aMapLocationClient == null) {
            AMapLocationClientOption.AMapLocationMode mode =
                    AMapLocationClientOption.AMapLocationMode.Battery_Saving;
            if (mPriorityAccuracy == 100) {
                mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
            } else if (mPriorityAccuracy == 102) {
                mode = AMapLocationClientOption.AMapLocationMode.Battery_Saving;
            }
            try {
                aMapLocationClient = new AMapLocationClient(mContext);
                AMapLocationClientOption option = new AMapLocationClientOption();
                option.setLocationMode(mode);
                option.setOnceLocation(true);
                option.setInterval(2000);
                aMapLocationClient.setLocationOption(option);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return aMapLocationClient;
    }

    private FusedLocationProviderClient getHWLocationClient() {
        if (hwLocationClient == null) {
            try {
                hwLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hwLocationClient;
    }

    /**
     * Built once: mPriorityAccuracy 100 maps to priority 100, 102 maps to 104, and any other value
     * maps to 102. setNumUpdates(1) makes the request end after one fix.
     */
    private LocationRequest getLocationRequest() {
        if (hwLocationRequest == null) {
            int priority = 102;
            if (mPriorityAccuracy == 100) {
                priority = 100;
            } else if (mPriorityAccuracy == 102) {
                priority = 104;
            }
            hwLocationRequest = new com.huawei.hms.location.LocationRequest();
            hwLocationRequest.setPriority(priority);
            hwLocationRequest.setNumUpdates(1);
            hwLocationRequest.setInterval(2000);// 定位间隔
        }
        return hwLocationRequest;
    }

    private static boolean isHuawei() {
        return GeneralUtil.isPhoneBrand("HUAWEI");
    }

    /**
     * The Mapbox callback is created together with the engine, so mbLocationCallback is set
     * whenever the engine is.
     */
    private LocationEngine getMapboxLocationEngine() {
        if (mapboxLocationEngine == null) {
            mapboxLocationEngine = LocationEngineProvider.getBestLocationEngine(mContext);
            mbLocationCallback = new LocationChangeCallback();
        }
        return mapboxLocationEngine;
    }

    /**
     * Maps mPriorityAccuracy 100 to Mapbox priority 0, 102 to 2 and anything else to 1. The
     * builder argument is a 1000 ms interval, and updates may be batched for up to 5000 ms.
     */
    private LocationEngineRequest getLocationEngineRequest() {
        if (mbLocationEngineRequest == null) {
            int priority = 1;
            if (mPriorityAccuracy == 100) {
                priority = 0;
            } else if (mPriorityAccuracy == 102) {
                priority = 2;
            }

            mbLocationEngineRequest = new LocationEngineRequest.Builder(1000)
                    .setPriority(priority)
                    .setMaxWaitTime(5000).build();
        }
        return mbLocationEngineRequest;
    }

    public void requestThirdLocation() {
        // The brand check comes first, so on Huawei phones the user's map source is never
        // consulted.
        if (isHuawei()) {
            FusedLocationProviderClient locationClient = getHWLocationClient();
            if (locationClient != null) {
                Task<LocationAvailability> task =
                        locationClient.getLocationAvailability();
                // Updates are requested only after the availability task succeeds. The returned
                // availability is not inspected, and if the task fails no request is made.
                task.addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
                    @Override
                    public void onSuccess(
                            LocationAvailability locationAvailability) {
                        locationClient.requestLocationUpdates(getLocationRequest(),
                                mLocationCallback, Looper.getMainLooper());
                    }
                });
            }
        } else {
            User user = MyUserManager.getInstance().getUser();

            // A missing user falls through to Mapbox.
            if(user != null && user.mapSource == User.MAP_SOURCE_AMAP){
                AMapLocationClient aMapLocationClient = getAMapLocationClient();
                // An already started client is not started again. The listener is attached on each
                // start because stopThirdLocation unregisters it.
                if (aMapLocationClient != null && !aMapLocationClient.isStarted()) {
                    aMapLocationClient.setLocationListener(this);
                    aMapLocationClient.startLocation();
                }
            } else {
                LocationEngine locationEngine = getMapboxLocationEngine();
                locationEngine.requestLocationUpdates(getLocationEngineRequest(), mbLocationCallback,
                        mContext.getMainLooper());
                // The cached fix and the live request both report to mbLocationCallback. Each
                // onSuccess call with a location stops updates and delivers it.
                locationEngine.getLastLocation(mbLocationCallback);
            }
        }

        requestLocationBeginTime = CalendarUtils.getTimestampInMillis();
    }

    /**
     * Handles the Huawei result: it stops updates first, then picks the most precise location in
     * the batch.
     */
    private LocationCallback mLocationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            stopThirdLocation();
            if (locationResult != null) {
                List<Location> locations = locationResult.getLocations();
                Location optimumLocation = null;
                for (Location location : locations) {
                    if(optimumLocation == null){
                        optimumLocation = location;
                        continue;
                    }
                    // The smaller accuracy radius wins, and a location with accuracy replaces one
                    // without; when neither has accuracy, the earlier one stays. Example:
                    // accuracies of 30 m, none and 12 m keep 30, then 30 again, then choose 12.
                    if(optimumLocation.hasAccuracy()&&location.hasAccuracy()){
                        if (optimumLocation.getAccuracy() > location.getAccuracy()) {
                            optimumLocation = location;
                        }
                    } else if (location.hasAccuracy()) {
                        optimumLocation = location;

                    }

                }

                // Logging and stats run even when the batch was empty and optimumLocation is null;
                // only the device callback is skipped.
                DeviceLocationManager.saveLocationLog(mContext, optimumLocation, "HW");

                if(optimumLocation != null && mDeviceLocationCallback != null){
                    mDeviceLocationCallback.onLocationResult(optimumLocation);
                }
                DeviceLocationManager.statsRequestLocationEvent(mContext, optimumLocation, "value_huawei", requestLocationBeginTime);
            }
        }
    };

    /**
     * Stops the provider that the current brand and map source point to. The getters create a
     * client if none exists yet.
     */
    public void stopThirdLocation(){
        if (isHuawei()) {
            FusedLocationProviderClient locationClient = getHWLocationClient();
            if (locationClient != null) {
                locationClient.removeLocationUpdates(mLocationCallback);
            }
        } else {

            User user = MyUserManager.getInstance().getUser();

            if(user != null && user.mapSource == User.MAP_SOURCE_AMAP){
                AMapLocationClient aMapLocationClient = getAMapLocationClient();
                if (aMapLocationClient != null) {
                    aMapLocationClient.unRegisterLocationListener(this);
                    aMapLocationClient.stopLocation();
                }
            } else {
                LocationEngine locationEngine = getMapboxLocationEngine();
                if(locationEngine != null) {
                    locationEngine.removeLocationUpdates(mbLocationCallback);
                }
            }

        }
    }


    @Override
    public void onLocationChanged(final AMapLocation location) {
        // Stopping first ends the AMap session even when the fix failed, so a failed result is not
        // retried.
        stopThirdLocation();
        DeviceLocationManager.saveLocationLog(mContext, location, "AMap");
        // Null or error results are logged and counted in stats but never passed to the device
        // callback.
        if (location != null && location.getErrorCode() == 0) {
            // gcj02转化为wgs84坐标系

            if (GeoPoint.insideChina(location.getLatitude(), location.getLongitude())) {
                // AMap reports GCJ-02 coordinates; inside China they are converted in place to
                // WGS-84, with index 0 holding latitude and index 1 longitude.
                double[] gcj = GeoPointUtil.GCJ02ToWGS84(location.getLatitude(), location
                        .getLongitude());
                location.setLatitude(gcj[0]);
                location.setLongitude(gcj[1]);
            }

            if (mDeviceLocationCallback != null) {
                mDeviceLocationCallback.onLocationResult(location);
            }
        }
        DeviceLocationManager.statsRequestLocationEvent(mContext, location, "value_amap", requestLocationBeginTime);
    }

    /**
     * Only affects clients and requests not built yet, since each getter caches its first result.
     * Returns this so calls can be chained.
     */
    public ThirdLocationApi setPriority(int accuracy){
        mPriorityAccuracy = accuracy;
        return this;
    }

    /**
     * Receives both the cached last location and live Mapbox updates. Results without a location
     * are ignored, so the request keeps running until a real fix arrives.
     */
    private class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {
        @Override
        public void onSuccess(LocationEngineResult result) {
            Location lastLocation = result.getLastLocation();
            if (lastLocation == null) {
                return;
            }
            stopThirdLocation();
            DeviceLocationManager.saveLocationLog(mContext, lastLocation, "MapBox");

            if(mDeviceLocationCallback != null){
                mDeviceLocationCallback.onLocationResult(lastLocation);
            }

            DeviceLocationManager.statsRequestLocationEvent(mContext, lastLocation, "value_mapbox", requestLocationBeginTime);
        }

        @Override
        public void onFailure(Exception exception) {

        }
    }
}
