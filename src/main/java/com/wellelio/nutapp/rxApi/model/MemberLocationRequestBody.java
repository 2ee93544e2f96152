/*
 * Immutable payload tying a device code to one position fix. Latitude, longitude and altitude are
 * held as doubles, and horizontal and vertical accuracy as floats. The values come either from a
 * Position or from explicit arguments.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.entity.Position;

public class MemberLocationRequestBody {
    public final String deviceCode;

    public final double latitude;
    public final double longitude;
    public final float horizontalAccuracy;
    public final double altitude;
    public final float verticalAccuracy;

    /**
     * Snapshots the Position's fields at this moment, and a null position throws
     * NullPointerException.
     */
    public MemberLocationRequestBody(String deviceCode, Position position) {
        this.deviceCode = deviceCode;
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.horizontalAccuracy = position.horizontalAccuracy;
        this.altitude = position.altitude;
        this.verticalAccuracy = position.verticalAccuracy;
    }

    public MemberLocationRequestBody(String deviceCode, double latitude, double longitude, float horizontalAccuracy, double altitude, float verticalAccuracy) {
        this.deviceCode = deviceCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.altitude = altitude;
        this.verticalAccuracy = verticalAccuracy;
    }
}
