/*
 * Shared base for the platform geofence clients. Subclasses keep the registered IDs, the trigger
 * action, the completion listener and the context in these protected fields. Callers run
 * initClient first, then addGeoFence once per region, then set a listener, then createGeoFence;
 * removeGeoFence undoes the registration. Fence transitions reach the rest of the app through
 * broadcastGeoFenceChange.
 */
package com.wellelio.nutapp.location.geofence;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public abstract class GeoFenceClientApi {
    public static final String KEY_GEOFENCE_ID = "key_geofence_id";
    public static final String KEY_GEOFENCE_STATUS = "key_geofence_status";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = -1;
    /**
     * These action values are passed to initClient and also serve as statuses in broadcasts.
     * Subclasses also accept 3 to mean enter plus exit, and UNKNOWN marks an event code that has
     * no mapping.
     */
    public static final int GEOFENCE_ACTION_ENTER = 1;
    public static final int GEOFENCE_ACTION_EXIT = 2;
    public static final int GEOFENCE_ACTION_UNKNOWN = -1;

    protected List<String> mGeofenceIdList = new ArrayList<>();
    protected int mGeoFenceAction;
    protected AddOnCompleteListener mAddOnCompleteListener;
    protected Context mContext;

    public abstract void initClient(Context context, int action);

    public abstract void addGeoFence(String id, double latitude, double longitude, float radius);

    public abstract void createGeoFence();

    public abstract void removeGeoFence();

    public void addOnCompleteListener(AddOnCompleteListener listener) {
        mAddOnCompleteListener = listener;
    }

    /**
     * Sends an in-process local broadcast carrying the fence ID and the mapped status; with a null
     * context nothing is sent.
     */
    public static void broadcastGeoFenceChange(Context context, String geofenceId, int status) {
        if (context != null) {
            Intent intent = new Intent("com.wellelio.action.geofence.broadcast");
            intent.putExtra(KEY_GEOFENCE_ID, geofenceId);
            intent.putExtra(KEY_GEOFENCE_STATUS, status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
