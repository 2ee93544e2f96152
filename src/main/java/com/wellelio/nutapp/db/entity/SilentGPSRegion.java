package com.wellelio.nutapp.db.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The GPS region of a silent scene. SilentScenes stores it in the silent_gps_region_* columns.
 */
public class SilentGPSRegion {
    @SerializedName("name")
    public String name;
    @SerializedName("address")
    public String address;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("radius")
    public int radius;

    /**
     * An exact 0.0 on either axis counts as no region, as in PositionRecord.
     */
    public boolean isValid() {
        return latitude != 0 && longitude != 0;
    }
}
