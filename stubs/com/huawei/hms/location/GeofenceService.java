// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): the geofence service. It
// watches every fix that Android's LocationManager hands out (passive provider) and fires a fence's
// PendingIntent with ENTER or EXIT when a fix crosses the circle; the first fix after adding reports
// the side it is on when the request's init conversions ask for it.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofenceService {
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<String, Entry> mFences = new LinkedHashMap<>();
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    /** A fence with what it fires, until when, and the side of it the last fix was on (null: none yet). */
    private static class Entry {
        RoundGeofence fence;
        PendingIntent intent;
        int initConversions;
        long expireAt;
        Boolean inside;
    }

    GeofenceService(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        try {
            if (mFences.isEmpty()) {
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f, mListener,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
        for (Geofence geofence : request.mGeofences) {
            Entry entry = new Entry();
            entry.fence = (RoundGeofence) geofence;
            entry.intent = pendingIntent;
            entry.initConversions = request.mInitConversions;
            entry.expireAt = entry.fence.mValidContinueTime < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + entry.fence.mValidContinueTime;
            mFences.put(geofence.getUniqueId(), entry);
        }
        return new Task<>(null, null);
    }

    public synchronized Task<Void> deleteGeofenceList(List<String> ids) {
        for (String id : ids) {
            mFences.remove(id);
        }
        if (mFences.isEmpty()) {
            mLocationManager.removeUpdates(mListener);
        }
        return new Task<>(null, null);
    }

    private synchronized void onFix(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, Entry>> it = mFences.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Entry> item = it.next();
            Entry entry = item.getValue();
            // Expired fences go only when a fix arrives in this stub, while the HMS service ends a
            // fence when its valid time runs out.
            if (SystemClock.elapsedRealtime() > entry.expireAt) {
                it.remove();
                continue;
            }
            boolean inside = entry.fence.contains(location);
            int conversion = inside ? Geofence.ENTER_GEOFENCE_CONVERSION : Geofence.EXIT_GEOFENCE_CONVERSION;
            // A fence's first fix after it is added fires only for an init conversion the request
            // asked for. After that, a fix fires only when it lands on the other side of the
            // circle from the fix before it.
            boolean fire = entry.inside == null ? (entry.initConversions & conversion) != 0 : entry.inside != inside;
            entry.inside = inside;
            if (fire && (entry.fence.mConversions & conversion) != 0) {
                Map<PendingIntent, ArrayList<String>> target = inside ? entered : exited;
                if (!target.containsKey(entry.intent)) {
                    target.put(entry.intent, new ArrayList<String>());
                }
                target.get(entry.intent).add(item.getKey());
            }
        }
        send(entered, Geofence.ENTER_GEOFENCE_CONVERSION);
        send(exited, Geofence.EXIT_GEOFENCE_CONVERSION);
    }

    private void send(Map<PendingIntent, ArrayList<String>> events, int conversion) {
        for (Map.Entry<PendingIntent, ArrayList<String>> event : events.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(GeofenceData.EXTRA_CONVERSION, conversion)
                    .putStringArrayListExtra(GeofenceData.EXTRA_IDS, event.getValue());
            try {
                event.getKey().send(mContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                mFences.values().removeIf(entry -> entry.intent == event.getKey());
            }
        }
    }
}
