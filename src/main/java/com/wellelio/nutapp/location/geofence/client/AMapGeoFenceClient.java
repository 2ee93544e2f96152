/*
 * Registers circular geofences with the AMap fence library and turns its fence events into the
 * app's common geofence broadcast. addGeoFence buffers regions locally and converts coordinates
 * inside China from WGS-84 to GCJ-02. createGeoFence hands that buffer to the library and then
 * registers a receiver for the library's event broadcast. The receiver maps each event code to the
 * shared ENTER/EXIT constants and rebroadcasts it through GeoFenceClientApi. initClient must run
 * first, because it creates the library client, stores the context and installs the creation
 * listener.
 */
package com.wellelio.nutapp.location.geofence.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cn.bingerz.android.geopoint.GeoPoint;
import cn.bingerz.android.geopoint.Utils.GeoPointUtil;

import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.fence.GeoFenceListener;
import com.amap.api.location.DPoint;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AMapGeoFenceClient extends GeoFenceClientApi {
    /**
     * The library is told to send fence events with this action, and the receiver filters on the
     * same string, so the two must stay equal.
     */
    public static final String ACTION_BROADCAST = "com.wellelio.action.geofence.amap.broadcast";
    private GeoFenceClient mGeoFenceClient;
    /**
     * Holds regions buffered by addGeoFence until createGeoFence; it grows and clears together
     * with mGeofenceIdList from the base class.
     */
    private List<AMapGeoFence> mGeofenceList = new ArrayList<>();

    @Override
    public void initClient(Context context, int action) {
        if (context == null) {
            throw new IllegalArgumentException("AMapGeoFenceClient Init exception, context is null.");
        }
        // Once a client exists, later calls are ignored, so the action from the first call stays
        // in force.
        if (mGeoFenceClient == null) {
            mContext = context;
            mGeoFenceClient = new GeoFenceClient(context);
            mGeoFenceAction = action;
            // 1 = enter, 2 = exit, 3 = enter and exit
            switch (action) {
                case GEOFENCE_ACTION_ENTER:
                    mGeoFenceClient.setActivateAction(1);
                    break;
                case GEOFENCE_ACTION_EXIT:
                    mGeoFenceClient.setActivateAction(2);
                    break;
                case 3:
                    mGeoFenceClient.setActivateAction(3);
                    break;
                // Any other action value is only logged, and no activate action is set here.
                default:
                    Timber.e("AMapGeoFenceClient geofence action type exception.");
                    break;
            }
            mGeoFenceClient.createPendingIntent(ACTION_BROADCAST);
            // On creation, the library's error code 0 is forwarded unchanged, which equals
            // RESULT_SUCCESS; any other code becomes RESULT_ERROR. The listener receives the live
            // ID list itself, which a later removeGeoFence clears.
            mGeoFenceClient.setGeoFenceListener(new GeoFenceListener() {
                @Override
                public void onGeoFenceCreateFinished(List<GeoFence> geoFenceList, int errorCode, String customId) {
                    if (errorCode == 0) {
                        if (mAddOnCompleteListener != null) {
                            mAddOnCompleteListener.onCompleted(mGeofenceIdList, errorCode);
                        }
                    } else {
                        if (mAddOnCompleteListener != null) {
                            mAddOnCompleteListener.onCompleted(mGeofenceIdList, RESULT_ERROR);
                        }
                    }
                }
            });
        }
    }

    private void registerBroadcast() {
        if (mContext != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_BROADCAST);
            // The receiver is not exported, so only broadcasts from within this app reach it.
            ContextCompat.registerReceiver(mContext, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterBroadcast() {
        // Android throws when asked to unregister a receiver that was never registered, for
        // example when removeGeoFence runs before createGeoFence; the catch absorbs that case.
        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the library's event code as follows: 1 becomes ENTER (1), 2 becomes EXIT (2), and any
     * other value, such as 3, becomes UNKNOWN (-1).
     */
    private void handleGPSRegionCallback(String geofenceId, int status) {
        int geofenceStatus = GEOFENCE_ACTION_UNKNOWN;
        switch (status) {
            case 1:
                geofenceStatus = GEOFENCE_ACTION_ENTER;
                break;
            case 2:
                geofenceStatus = GEOFENCE_ACTION_EXIT;
                break;
        }

        if (mContext != null) {
            broadcastGeoFenceChange(mContext, geofenceId, geofenceStatus);
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_BROADCAST.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A missing "event" extra reads as 0 and is therefore reported as UNKNOWN.
                    int status = bundle.getInt("event");
                    String customId = bundle.getString("customId");
                    handleGPSRegionCallback(customId, status);
                }
            }
        }
    };

    /**
     * Scans the buffer linearly by ID; a null argument never matches, so each call with a null ID
     * appends a new entry.
     */
    private boolean findGeoFence(String geofenceId) {
        if (mGeofenceList != null && mGeofenceList.size() > 0) {
            for (AMapGeoFence mapGeoFence : mGeofenceList) {
                if (mapGeoFence.id != null && mapGeoFence.id.equals(geofenceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void insertGeoFence(String geofenceId, double latitude, double longitude, float radius) {
        if (mGeofenceList == null) {
            mGeofenceList = new ArrayList<>();
        }

        // Duplicates are skipped, so adding the same ID twice keeps one region and one ID.
        if (mGeofenceList.size() == 0 || !findGeoFence(geofenceId)) {
            DPoint point = new DPoint();
            // Inside China, element 0 of the converted pair is taken as latitude and element 1 as
            // longitude; elsewhere the coordinates pass through unchanged.
            if (GeoPoint.insideChina(latitude, longitude)) {
                double[] coordinates = GeoPointUtil.WGS84ToGCJ02(latitude, longitude);
                point.setLatitude(coordinates[0]);
                point.setLongitude(coordinates[1]);
            } else {
                point.setLatitude(latitude);
                point.setLongitude(longitude);
            }

            AMapGeoFence geoFence = new AMapGeoFence();
            geoFence.id = geofenceId;
            geoFence.radius = radius;
            geoFence.centerPoint = point;
            mGeofenceList.add(geoFence);
            mGeofenceIdList.add(geofenceId);
        }
    }

    @Override
    public void addGeoFence(String id, double latitude, double longitude, float radius) {
        insertGeoFence(id, latitude, longitude, radius);
    }

    @Override
    public void createGeoFence() {
        if (mGeoFenceClient != null) {
            if (mGeofenceList != null && mGeofenceList.size() > 0) {
                // Every buffered region is sent to the library before the event receiver is
                // registered; with an empty buffer only a log line is written.
                for (AMapGeoFence geoFence : mGeofenceList) {
                    mGeoFenceClient.addGeoFence(geoFence.centerPoint,
                            geoFence.radius,
                            geoFence.id);
                }
                registerBroadcast();
            } else {
                Timber.e("AMapGeoFenceClient createGeoFence fail, GeoFenceList is null.");
            }
        } else {
            Timber.e("AMapGeoFenceClient createGeoFence fail, client is null.");
        }
    }

    @Override
    public void removeGeoFence() {
        if (mGeoFenceClient != null) {
            // Removes all fences on the library client and empties both local lists; the receiver
            // is unregistered even when the client is null.
            mGeoFenceClient.removeGeoFence();
            mGeofenceList.clear();
            mGeofenceIdList.clear();
        } else {
            Timber.e("AMapGeoFenceClient removeGeoFence fail, client is null.");
        }
        unregisterBroadcast();
    }

    /**
     * Plain holder for one buffered region until createGeoFence sends it.
     */
    private class AMapGeoFence {
        public String id;
        public DPoint centerPoint;
        public float radius;
    }
}
