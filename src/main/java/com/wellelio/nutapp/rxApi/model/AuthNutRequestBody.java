/*
 * Immutable request payload carrying a coordinate pair as strings, a pid and a device id, all set
 * once by the constructor.
 */
package com.wellelio.nutapp.rxApi.model;

public class AuthNutRequestBody {
    public final String latitude;
    public final String longitude;
    public final String pid;
    public final String device_id;

    public AuthNutRequestBody(String latitude, String longitude, String pid, String deviceId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.pid = pid;
        this.device_id = deviceId;
    }
}
