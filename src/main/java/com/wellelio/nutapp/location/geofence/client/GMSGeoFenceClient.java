/*
 * Registers circular geofences through the Google Play services geofencing API. addGeoFence builds
 * one Geofence per unique ID, using the transition types chosen by the action stored in
 * initClient, so initClient must come first. createGeoFence submits all buffered fences in a
 * single request. Their events are delivered by a cached PendingIntent to
 * GMSGeoFenceBroadcastReceiver, and the task result goes to the listener. removeGeoFence removes
 * fences by the stored IDs and clears local state.
 */
package com.wellelio.nutapp.location.geofence.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.receiver.GMSGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.util.CompatibilityUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GMSGeoFenceClient extends GeoFenceClientApi {
    private GeofencingClient mGeofenceClient;
    /**
     * Built fences waiting for createGeoFence; it is index-aligned with mGeofenceIdList because
     * both are appended and cleared together.
     */
    private List<Geofence> mGeofenceList = new ArrayList<>();
    private PendingIntent mPendingIntent;

    @Override
    public void initClient(Context context, int action) {
        if (context == null) {
            throw new IllegalArgumentException("GMSGeoFenceClient Init exception, context is null.");
        }
        // Only the first call takes effect, so a later call with a different action is ignored.
        if (mGeofenceClient == null) {
            mContext = context;
            mGeofenceClient = LocationServices.getGeofencingClient(context);
            mGeoFenceAction = action;
        }
    }

    /**
     * Matches on the request ID; a null argument never matches, so each null ID is added again.
     */
    private boolean findGeoFence(String geofenceId) {
        if (mGeofenceList != null && mGeofenceList.size() > 0) {
            for (Geofence geofence : mGeofenceList) {
                if (geofence.getRequestId() != null && geofenceId !=null &&
                        geofence.getRequestId().equals(geofenceId)) {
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

        // Duplicate IDs are skipped. NEVER_EXPIRE keeps a fence registered until removeGeoFence
        // removes it.
        if (mGeofenceList.size() == 0 || !findGeoFence(geofenceId)) {
            Geofence.Builder builder = new Geofence.Builder();
            builder.setRequestId(geofenceId)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE);

            builder.setCircularRegion(latitude, longitude, radius);
            // The action used here is the one fixed in initClient, and 3 combines enter and exit.
            // Any other value is only logged and sets no transition types.
            switch (mGeoFenceAction) {
                case GEOFENCE_ACTION_ENTER:
                    builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                    break;
                case GEOFENCE_ACTION_EXIT:
                    builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                    break;
                case 3:
                    builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT);
                    break;
                default:
                    Timber.e("GMSGeoFenceClient geofence action type exception.");
                    break;
            }
            mGeofenceList.add(builder.build());
            mGeofenceIdList.add(geofenceId);
        }
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Both initial triggers are set, so a device already inside or outside a fence can get an
        // event at registration instead of only on a later crossing.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER|GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Built once and reused, with request code 0 and FLAG_UPDATE_CURRENT passed through
     * CompatibilityUtils. It needs mContext, so initClient must already have run.
     */
    private PendingIntent getPendingIntent() {
        if (mPendingIntent == null) {
            Intent intent = new Intent(mContext, GMSGeoFenceBroadcastReceiver.class);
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
        if (mGeofenceClient != null) {
            if (mGeofenceList != null && mGeofenceList.size() > 0) {
                mGeofenceClient.addGeofences(getGeofencingRequest(), getPendingIntent())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // A successful task reports RESULT_SUCCESS and a failed one
                                // RESULT_ERROR, each with the live ID list.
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
                Timber.e("GMSGeoFenceClient createGeoFence fail, GeoFenceList is null.");
            }
        } else {
            Timber.e("GMSGeoFenceClient addGeoFence fail, client is null.");
        }
    }

    @Override
    public void removeGeoFence() {
        if (mGeofenceClient != null) {
            // With no stored IDs nothing is sent. The removal task's result is not checked, and
            // the local lists are cleared at once.
            if (mGeofenceIdList != null && mGeofenceIdList.size() > 0) {
                mGeofenceClient.removeGeofences(mGeofenceIdList);
                mGeofenceList.clear();
                mGeofenceIdList.clear();
            }
        } else {
            Timber.e("GMSGeoFenceClient removeGeoFence fail, client is null.");
        }
    }
}
