// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): the fence event that
// GeofenceService puts into the PendingIntent it fires.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceData {
    static final String EXTRA_CONVERSION = "com.huawei.hms.location.EXTRA_CONVERSION";
    static final String EXTRA_IDS = "com.huawei.hms.location.EXTRA_IDS";

    private final int mConversion;
    private final List<Geofence> mGeofences = new ArrayList<>();

    private GeofenceData(int conversion, List<String> ids) {
        mConversion = conversion;
        for (String id : ids) {
            mGeofences.add(new Geofence.Builder().setUniqueId(id).build());
        }
    }

    /** Null when the intent carries no fence event. */
    public static GeofenceData getDataFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_CONVERSION)) {
            return null;
        }
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        return new GeofenceData(intent.getIntExtra(EXTRA_CONVERSION, 0),
                ids != null ? ids : new ArrayList<String>());
    }

    /** The stand-in only sends events that went right. */
    public int getErrorCode() {
        return 0;
    }

    public int getConversion() {
        return mConversion;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return mGeofences;
    }
}
