/*
 * Describes one quiet scene that may hold a GPS region, Wi-Fi regions and time periods, filled in
 * by Gson. The icon, name and description getters each pick a single source in the same priority
 * order: a valid GPS region first, then the first Wi-Fi region, then the first period.
 */
package com.wellelio.nutapp.db.entity;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description: Quiet scene
 */
public class SilentScene {

    @SerializedName("uuid")
    public String uuid;

    /**
     * Read from the JSON key "switch", and isEnabled treats only the value 1 as on, so any other
     * number reads as off.
     */
    @SerializedName("switch")
    public int silentOpen;

    @SerializedName("silent_gps_region")
    public SilentGPSRegion silentGPSRegion;

    @SerializedName("silent_wifi_regions")
    public List<SilentWiFiRegion> silentWiFiRegions = new ArrayList<>();

    @SerializedName("silent_periods")
    public List<Silence> silentPeriods = new ArrayList<>();

    private int id;

    /**
     * Starts from the GPS icon, which is also returned when the scene has no valid region, no
     * Wi-Fi entry and no period. When the GPS region is absent or invalid, Wi-Fi wins over time
     * periods.
     */
    public int getSceneTypeImageResId() {
        int res = R.drawable.ic_list_silent_scene_gps;
        if (silentGPSRegion == null || !silentGPSRegion.isValid()) {
            if (silentWiFiRegions != null && silentWiFiRegions.size() > 0) {
                res = R.drawable.ic_list_silent_scene_wifi;
            } else if (silentPeriods != null && silentPeriods.size() > 0) {
                res = R.drawable.ic_list_silent_scene_time;
            }
        }
        return res;
    }

    public String getSceneName() {
        // Stays empty when no source is present. The null checks cover lists that were set to null
        // despite their empty defaults.
        String name = "";
        if (silentGPSRegion != null && silentGPSRegion.isValid()) {
            name = silentGPSRegion.name;
        } else if (silentWiFiRegions != null && silentWiFiRegions.size() > 0) {
            name = silentWiFiRegions.get(0).name;
        } else if (silentPeriods != null && silentPeriods.size() > 0) {
            name = silentPeriods.get(0).name;
        }

        return name;
    }

    public String getSceneDesc() {
        String desc = "";
        if (silentGPSRegion != null && silentGPSRegion.isValid()) {
            // For a GPS scene the description is the region address, and for a Wi-Fi scene it is
            // the first entry's SSID.
            desc = silentGPSRegion.address;
        } else if (silentWiFiRegions != null && silentWiFiRegions.size() > 0) {
            desc = silentWiFiRegions.get(0).ssid;
        } else if (silentPeriods != null && silentPeriods.size() > 0) {
            // Only the first period is described, as its start and end times formatted by
            // FormatUtils.
            Silence period = silentPeriods.get(0);
            desc = FormatUtils.parseTimeToString(period.startTime, period.endTime);
        }
        return desc;
    }

    public boolean isEnabled() {
        return silentOpen == 1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
