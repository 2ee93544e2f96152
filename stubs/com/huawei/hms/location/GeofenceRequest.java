// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): fences to add, and which
// side of them to report at once.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRequest {
    public static final int ENTER_INIT_CONVERSION = 1;
    /**
     * The HMS kit also has a dwell init conversion, which this stub does not define.
     */
    public static final int EXIT_INIT_CONVERSION = 2;

    final List<Geofence> mGeofences;
    final int mInitConversions;

    private GeofenceRequest(List<Geofence> geofences, int initConversions) {
        mGeofences = geofences;
        mInitConversions = initConversions;
    }

    public static class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();
        private int mInitConversions;

        public Builder setInitConversions(int initConversions) {
            mInitConversions = initConversions;
            return this;
        }

        public Builder createGeofenceList(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public GeofenceRequest build() {
            return new GeofenceRequest(new ArrayList<>(mGeofences), mInitConversions);
        }
    }
}
