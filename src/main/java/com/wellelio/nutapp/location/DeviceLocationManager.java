/*
 * Serves device location requests through one shared instance: requestLocation returns a cached
 * fix when it is under 180 seconds old and under 100 m accuracy. Otherwise it asks FastLocation,
 * or a third-party client on HUAWEI phones, and falls back to the last known location. Results
 * arrive in onResult, which keeps the better fix in mLatestLocation, forwards each non-null fix to
 * the registered DeviceLocationCallback, and writes file records and a stats event. init must run
 * before any request, since the context and the FastLocation client come from it. Separately it
 * buffers owner and found device ids under a class-level lock, and each read drains its buffer.
 */
package com.wellelio.nutapp.location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import cn.bingerz.android.fastlocation.FastLocation;
import cn.bingerz.android.fastlocation.LocationResultListener;
import cn.bingerz.android.fastlocation.location.LocationParams;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DeviceLocationManager implements LocationResultListener {
    /**
     * Strict upper bound: a fix reporting exactly 100 m fails isAllowedAccuracy.
     */
    private static final float LOCATION_ACCURACY = 100f;//米
    /**
     * Compared against the absolute age of a fix, so a fix stamped up to 179 seconds ahead of the
     * current time also passes.
     */
    private static final int MIN_TIME_INTERVAL = 180;//最近180秒之内的结果有效
    /**
     * setPriority stores one of these three values; getLocation maps any other value to medium
     * accuracy.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_MEDIUM_ACCURACY = 101;
    public static final int PRIORITY_LOW_ACCURACY = 102;

    private FastLocation mFastLocation;
    private ThirdLocationApi mThirdLocation;
    /**
     * Best fix so far; cleared before each new request and served directly by requestLocation
     * while it is still fresh and accurate.
     */
    private Location mLatestLocation;
    private Context mContext;
    private DeviceLocationCallback mDeviceLocationCallback;
    /**
     * Millisecond start of the latest successful request, used as the start time of the stats
     * event in onResult.
     */
    private long requestLocationBeginTime;

    private int  mPriorityAccuracy = PRIORITY_HIGH_ACCURACY;

    /**
     * Filled by addDeviceId(s) and drained by the getters; every access locks on
     * DeviceLocationManager.class.
     */
    private List<String> mOwnerDeviceIdsList = new ArrayList<>();
    private List<String> mFoundDeviceIdsList = new ArrayList<>();

    /**
     * Holder idiom: the instance is built when getInstance first loads this class, and the JVM
     * runs that initialization once.
     */
    private static class DeviceLocationManagerHolder {
        private static final DeviceLocationManager INSTANCE = new DeviceLocationManager();
    }

    public static DeviceLocationManager getInstance() {
        return DeviceLocationManagerHolder.INSTANCE;
    }

    /**
     * Only the first call takes effect and later contexts are ignored; requests made before it
     * find mFastLocation null.
     */
    public void init(Context application) {
        if (application == null) {
            throw new IllegalArgumentException("Init exception, application is null.");
        }
        if (mContext == null) {
            this.mContext = application;
            this.mFastLocation = new FastLocation(application);
        }
    }

    /**
     * 检查时间是否在180秒以内
     *
     * @param location 位置信息
     * @return true 表示时间合格
     */
    private boolean isBestLastLocation(Location location, long currentTimeStamp) {
        if(location == null || location.getTime() <= 0 || currentTimeStamp <= 0){
            return false;
        }
        long tLong = location.getTime();
        // getTime is in milliseconds, so it is cut to seconds, treating currentTimeStamp as
        // seconds: a fix at 1,000,000,000 ms against 1,000,150 s gives a gap of 150, which passes.
        return Math.abs((tLong / 1000) - currentTimeStamp) < MIN_TIME_INTERVAL;
    }

    /**
     * 检查精度是否在100米以内
     *
     * @param location 位置信息
     * @return true 表示精度合格
     */
    private boolean isAllowedAccuracy(Location location) {
        // A fix with no accuracy value is rejected.
        return location != null && location.hasAccuracy() && location.getAccuracy() < LOCATION_ACCURACY;
    }

    private boolean isInLocation(Location scrLocation, Location desLocation) {
        if(scrLocation != null && desLocation != null) {
            float scrDistance = GeneralUtil.geoDistance(scrLocation, desLocation);
            // True when the new fix's accuracy circle lies wholly inside the old one: a distance
            // of 20 m plus a new accuracy of 30 m is 50, under an old accuracy of 80, so it
            // passes.
            return  (scrDistance + scrLocation.getAccuracy()) < desLocation.getAccuracy();
        }

        return false;
    }

    private boolean requestLocation(boolean once,  LocationParams accuracy) {
        try {
            // On HUAWEI phones the third-party client is asked and the method falls through to
            // return false, so getLocation also queries the last known location.
            if (GeneralUtil.isPhoneBrand("HUAWEI")) {
                getThirdLocationClient().setPriority(mPriorityAccuracy).requestThirdLocation();
            } else {
                if (mFastLocation != null) {
                    mFastLocation.getLocation(once, accuracy, this);
                    logLocationLog("Request(%s) Single=%s", accuracy.getAccuracy(), once);
                    return true;
                }
            }
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean getBestLastKnowLocation(LocationResultListener listener)  {
        try {
            if (mFastLocation != null) {
                // Only starts the query; the fix arrives later through the listener.
                mFastLocation.getLastKnowLocation(listener);
                return true;
            }
        } catch (SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean getLocation(boolean once) {
        // High and low priority map directly; medium and any unknown value give medium accuracy.
        LocationParams accuracy = LocationParams.MEDIUM_ACCURACY;
        if(mPriorityAccuracy == PRIORITY_HIGH_ACCURACY) {
            accuracy = LocationParams.HIGH_ACCURACY;
        } else if( mPriorityAccuracy ==PRIORITY_LOW_ACCURACY) {
            accuracy = LocationParams.LOW_ACCURACY;
        }
        boolean successful =  requestLocation(once, accuracy);
        if(!successful)//兼容lastKnown loc
        {
            successful = getBestLastKnowLocation(this);
        }
        return successful;
    }

    public void stopLocation() {
        if (mFastLocation != null) {
            mFastLocation.removeLocationUpdates();
        }
        if(mThirdLocation != null){
            mThirdLocation.stopThirdLocation();
        }
    }

    public boolean isBusy() {
        // Only FastLocation is checked, so a pending third-party request does not count as busy.
        return mFastLocation != null && mFastLocation.isRequesting();
    }

    private ThirdLocationApi getThirdLocationClient(){
        // Built once, with the callback set at that moment, so a later setLocationCallback does
        // not reach an existing client.
        if(mThirdLocation == null){
            mThirdLocation = new ThirdLocationApi(mContext, mDeviceLocationCallback);
        }

        // Refreshed on each call so the client follows the latest setPriority.
        mThirdLocation.setPriority(mPriorityAccuracy);
        return mThirdLocation;
    }

    public void requestLocation(boolean once, int priorityAccuracy) {
        // The cached fix is served without a new request only when it passes both the age check
        // and the accuracy check.
        if(isBestLastLocation(mLatestLocation, CalendarUtils.getTimestamp()) && isAllowedAccuracy(mLatestLocation))
        {
            if (mDeviceLocationCallback != null) {
                mDeviceLocationCallback.onLocationResult(mLatestLocation);
            }
        }else if(!isBusy()) {
            // Cleared so the first result of the new request is always accepted in onResult.
            mLatestLocation = null;
            // setPriority must come first because getLocation reads mPriorityAccuracy.
            if (setPriority(priorityAccuracy).getLocation(once)) {
                requestLocationBeginTime = CalendarUtils.getTimestampInMillis();
            } else {
                logLocationLog("Request Failure.");
            }
        }else {
            logLocationLog("Request Location isBusy.");
        }
    }

    public void requestDefaultLocation(boolean isLowPowerMode) {
        // Low-power mode drops to medium accuracy; both cases are one-shot requests.
        requestLocation(true, isLowPowerMode ? PRIORITY_MEDIUM_ACCURACY : PRIORITY_HIGH_ACCURACY);
    }

    public void requestLowAccuracyLocation() {
        requestLocation(true, PRIORITY_LOW_ACCURACY);
    }

    @Override
    public void onResult(Location location) {
        // Logged before the null check; a null fix only writes an error log.
        saveLocationLog(mContext, location, "FL");
        if (location == null) {
            // A null FastLocation result starts the third-party client as a second source, and the
            // callback is not called from this branch.
            getThirdLocationClient().requestThirdLocation();
        } else {
            if (mLatestLocation == null) {
                mLatestLocation = location;
            } else if (isAllowedAccuracy(location) && isInLocation(location, mLatestLocation)) {
                mLatestLocation = location;
            }

            if (mDeviceLocationCallback != null) {
                // The callback gets every non-null fix, even one that did not replace
                // mLatestLocation.
                mDeviceLocationCallback.onLocationResult(location);
            }
        }
        // Sent for null results too, timed from the start of the latest successful request.
        statsRequestLocationEvent(mContext, location, "value_default",requestLocationBeginTime);
    }

    public void addDeviceId(String deviceId, boolean isMyself) {
        if (!TextUtils.isEmpty(deviceId)) {
            // Null or empty ids are dropped before locking; duplicates are kept.
            synchronized (DeviceLocationManager.class) {
                if (isMyself)
                    mOwnerDeviceIdsList.add(deviceId);
                else
                    mFoundDeviceIdsList.add(deviceId);
            }
        }
    }

    public void addDeviceIds(List<String> deviceIds, boolean isMyself) {
        if (deviceIds != null && !deviceIds.isEmpty()) {
            synchronized (DeviceLocationManager.class) {
                if (isMyself)
                    mOwnerDeviceIdsList.addAll(deviceIds);
                else
                    mFoundDeviceIdsList.addAll(deviceIds);
            }
        }
    }

    public List<String> getOwnerDeviceIds() {
        synchronized (DeviceLocationManager.class) {
            List<String> copyList = new ArrayList<>(mOwnerDeviceIdsList);
            // Reading drains the buffer, so a second call returns only the ids added in between.
            mOwnerDeviceIdsList.clear();
            return copyList;
        }
    }

    public List<String> getFoundDeviceIdsList() {
        synchronized (DeviceLocationManager.class) {
            List<String> copyList = new ArrayList<>(mFoundDeviceIdsList);
            mFoundDeviceIdsList.clear();
            return copyList;
        }
    }

    public String getFoundDeviceIdsString() {
        List<String> idsList = getFoundDeviceIdsList();
        // Drains the found buffer and joins its ids with commas and no spaces: ids a and b give
        // a,b, and an empty buffer gives an empty string.
        String idsString = "";
        for (String id : idsList) {
            if (TextUtils.isEmpty(idsString)) {
                idsString += id;
            } else {
                idsString += "," + id;
            }
        }
        return idsString;
    }

    public List<LocationRecord> createFoundLocationRecordList(Position position) {
        List<LocationRecord> locationList = new ArrayList<>();
        // The buffer is drained before the checks, so the ids are consumed even when the position
        // is null or invalid, and the list then comes back empty.
        List<String> idsList = getFoundDeviceIdsList();
        if (idsList != null && !idsList.isEmpty() && position != null && position.isValid()) {
            for (String id : idsList) {
                // One TYPE_FOUND record per id, all sharing the same position.
                locationList.add(new LocationRecord(LocationRecord.TYPE_FOUND, id, position));
            }
        }
        return locationList;
    }

    public static void printfLocation(Location location, String tag) {
        if(location == null){
            return;
        }
        double latitude        = location.getLatitude();
        double longitude       = location.getLongitude();
        float  accuracy        = location.getAccuracy();
        double altitude        = location.getAltitude();
        float  verticalAccuracy = 0;
        // Vertical accuracy stays 0 unless this check passes; getVerticalAccuracyMeters exists
        // only from Android 8.0.
        if(GeneralUtil.isGreaterOrEqual8_0())
        {
            verticalAccuracy = location.getVerticalAccuracyMeters();
        }
        long   time             = location.getTime();
        String provider         = location.getProvider();

        Timber.d("Location print(%s):<%f, %f>(±%f) Altitude: %f(±%f) Time:%d Provider:%s",
                tag,
                latitude,
                longitude,
                accuracy,
                altitude,
                verticalAccuracy,
                time,
                provider);
    }

    private  void logLocationLog(String msg, Object... args) {
        // Writes a formatted line to the location record file through FileUtils, using the context
        // stored by init.
        FileUtils.storeLocationRecord(mContext,msg, args);
    }

    public static void saveLocationLog(Context context, Location location, String tag) {
        if(location == null){
            Timber.e("saveLocationLog error, %s location is null.", tag);
            return;
        }
        printfLocation(location, tag);

        // A fresh formatter per call, since SimpleDateFormat keeps mutable state; the pattern has
        // month, day and milliseconds but no year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        // An altitude of zero or below is logged as false, even when the fix has one.
        boolean hasAltitude = location.hasAltitude() && location.getAltitude() > 0.0;
        String savedTime = dateFormat.format(location.getTime());
        FileUtils.storeLocationRecord(context, "%s %s(%s): %s",
                tag,
                location.getProvider(),
                hasAltitude,
                savedTime);
    }

    public static void statsRequestLocationEvent(Context context, Location location, String locationSource,long requestLocationBeginTime ) {
        // A missing fix, or one whose latitude equals its longitude, such as 0,0, counts as no
        // result.
        String requestResult = (location == null || (location.getLatitude() == location.getLongitude())) ? "value_no" : "value_yes";
        String GPSStatus = GeneralUtil.isLocationEnabled(context) ? "value_on" : "value_off";
        String networkStatus = !GeneralUtil.isConnected(context) ? "value_off" : "value_on";
        String foregroundStatus = NutTrackerApplication.isBackground() ? "value_background" : "value_foreground";
        long requestLocationEndTime = CalendarUtils.getTimestampInMillis();
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("key_result", requestResult);
        valueMap.put("key_location_status", GPSStatus);
        valueMap.put("key_network_status", networkStatus);
        valueMap.put("key_location_source", locationSource);
        valueMap.put("key_running_status", foregroundStatus);
        // The hour bucket and the event timing both go through the app's stats API.
        valueMap.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_request_location", valueMap,  requestLocationBeginTime, requestLocationEndTime);
    }

    public DeviceLocationManager setLocationCallback(DeviceLocationCallback locationCallback) {
        // Not passed on to a third-party client that already exists.
        mDeviceLocationCallback = locationCallback;
        return this;
    }

    /**
     * Only stores the value, which takes effect on the next getLocation.
     */
    public DeviceLocationManager setPriority(int priorityAccuracy) {
        mPriorityAccuracy = priorityAccuracy;
        return this;
    }
}
