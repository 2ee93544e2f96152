/*
 * Registers circular geofences through the HMS location geofence service. addGeoFence builds one
 * Geofence per unique ID, using the conversions chosen by the action stored in initClient.
 * createGeoFence submits all buffered fences in one request. Their events go to
 * HWGeoFenceBroadcastReceiver through a cached PendingIntent tagged with
 * ACTION_GEOFENCE_BROADCAST, and the task result goes to the listener. The call order is
 * initClient, then addGeoFence, then createGeoFence; removeGeoFence deletes fences by the stored
 * IDs.
 */
package com.wellelio.nutapp.location.geofence.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.receiver.HWGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.util.CompatibilityUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class HWGeoFenceClient extends GeoFenceClientApi {
    /**
     * This action is set on the intent delivered to HWGeoFenceBroadcastReceiver.
     */
    public static final String ACTION_GEOFENCE_BROADCAST = "com.wellelio.action.geofence.hm.broadcast";
    private GeofenceService mGeofenceService;
    /**
     * Built fences waiting for createGeoFence; they are appended and cleared together with
     * mGeofenceIdList.
     */
    private List<Geofence> mGeofenceList = new ArrayList<>();
    private PendingIntent mPendingIntent;

    @Override
    public void initClient(Context context, int action) {
        if (context == null) {
            throw new IllegalArgumentException("HWGeoFenceClient Init exception, context is null.");
        }
        // Only the first call creates the service and stores the context and action; later calls
        // change nothing.
        if (mGeofenceService == null) {
            mContext = context;
            mGeofenceService = LocationServices.getGeofenceService(context);
            mGeoFenceAction = action;
        }
    }

    /**
     * Matches on the unique ID; a null argument never matches, so each null ID is appended again.
     */
    private boolean findGeoFence(String geofenceId) {
        if (mGeofenceList != null && mGeofenceList.size() > 0) {
            for (Geofence geofence : mGeofenceList) {
                if (geofence.getUniqueId() != null && geofenceId !=null &&
                        geofence.getUniqueId().equals(geofenceId)) {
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

        // An ID already present is skipped, so adding the same ID twice keeps one fence.
        // GEOFENCE_NEVER_EXPIRE keeps the fence until it is deleted.
        if (mGeofenceList.size() == 0 || !findGeoFence(geofenceId)) {
            Geofence.Builder builder = new Geofence.Builder();
            builder.setUniqueId(geofenceId)
                    .setValidContinueTime(Geofence.GEOFENCE_NEVER_EXPIRE);

            builder.setRoundArea(latitude, longitude, radius);
            // Action 1 selects enter, 2 selects exit and 3 selects both. Any other value is only
            // logged and sets no conversions.
            switch (mGeoFenceAction) {
                case GEOFENCE_ACTION_ENTER:
                    builder.setConversions(Geofence.ENTER_GEOFENCE_CONVERSION);
                    break;
                case GEOFENCE_ACTION_EXIT:
                    builder.setConversions(Geofence.EXIT_GEOFENCE_CONVERSION);
                    break;
                case 3:
                    builder.setConversions(Geofence.ENTER_GEOFENCE_CONVERSION | Geofence.EXIT_GEOFENCE_CONVERSION);
                    break;
                default:
                    Timber.e("HWGeoFenceClient geofence action type exception.");
                    break;
            }

            mGeofenceList.add(builder.build());
            mGeofenceIdList.add(geofenceId);
        }
    }

    private GeofenceRequest getGeofenceRequest() {
        GeofenceRequest.Builder builder = new GeofenceRequest.Builder();
        // Both initial conversions are requested, so the current position relative to each fence
        // can raise an event as soon as the list is created.
        builder.setInitConversions(GeofenceRequest.ENTER_INIT_CONVERSION | GeofenceRequest.EXIT_INIT_CONVERSION);
        builder.createGeofenceList(mGeofenceList);
        return builder.build();
    }

    /**
     * Created once with request code 0 and reused by every createGeoFence. Building it reads
     * mContext, so initClient must have run.
     */
    private PendingIntent getPendingIntent() {
        if (mPendingIntent == null) {
            Intent intent = new Intent(mContext, HWGeoFenceBroadcastReceiver.class);
            intent.setAction(ACTION_GEOFENCE_BROADCAST);
            int pendingIntentFlags = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            mPendingIntent = PendingIntent.getBroadcast(
                    mContext,
                    0,
                    intent,
                    pendingIntentFlags);
        }
        return mPendingIntent;
    }

    @Override
    public void addGeoFence(String id, double latitude, double longitude, float radius) {
        insertGeoFence(id, latitude, longitude, radius);
    }

    @Override
    public void createGeoFence() {
        if (mGeofenceService != null) {
            if (mGeofenceList != null && mGeofenceList.size() > 0) {
                mGeofenceService.createGeofenceList(getGeofenceRequest(), getPendingIntent())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // A successful task reports RESULT_SUCCESS and any failure
                                // RESULT_ERROR, each with the live ID list that removeGeoFence
                                // later clears.
                                if (task.isSuccessful()) {
                                    if (mAddOnCompleteListener != null) {
                                        mAddOnCompleteListener.onCompleted(mGeofenceIdList, RESULT_SUCCESS);
                                    }
                                } else {
                                    if (mAddOnCompleteListener != null) {
                                        mAddOnCompleteListener.onCompleted(mGeofenceIdList, RESULT_ERROR);
                                    }
                                }
                            }
                        });
            } else {
                Timber.e("HWGeoFenceClient createGeoFence fail, GeoFenceList is null.");
            }
        } else {
            Timber.e("HWGeoFenceClient addGeoFence fail, geofence client is null.");
        }
    }

    @Override
    public void removeGeoFence() {
        if (mGeofenceService != null) {
            // Nothing is sent when no IDs are stored. The deletion task is not awaited, and the
            // local lists are cleared immediately.
            if (mGeofenceIdList != null && mGeofenceIdList.size() > 0) {
                mGeofenceService.deleteGeofenceList(mGeofenceIdList);
                mGeofenceList.clear();
                mGeofenceIdList.clear();
            }
        } else {
            Timber.e("HWGeoFenceClient removeGeoFence fail, geofence client is null.");
        }
    }
}
