/*
 * Stores a GPS region tagged with a connect or disconnect type, its coordinates, radius and a
 * compact key derived from the coordinates. The full constructor fills uuid, timestamp, key and
 * the default radius of 50. The no-arg constructor leaves every field at its default.
 */
package com.wellelio.nutapp.db.entity;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.util.CalendarUtils;

import java.util.Locale;
import java.util.UUID;

/**
 *
 * @Description: Information related to intelligent communication
 */
public class SmartRegionGPS {
    public static final int DEFAULT_REGION_RADIUS = 50;
    public static final int TYPE_DISCONNECT = 0;
    public static final int TYPE_CONNECT = 1;
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("type")
    public int type;
    @SerializedName("desc")
    public String desc;
    @SerializedName("address")
    public String address;
    @SerializedName("compactKey")
    public String compactKey;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("radius")
    public int radius;
    @SerializedName("createTime")
    public long createTime;

    private int id;

    /**
     * Buckets a coordinate by its fourth decimal. 31.23456 formats as 31.2346, and its last digit
     * 6 maps to 5, giving 31.2345. A last digit of 0 to 3 ends in 0, as 31.2342 becomes 31.2340. A
     * digit of 7 to 9 rounds up, so 31.2347 becomes 31.235 plus 0, which is 31.2350. The decimal
     * separator follows the default locale.
     */
    private static String convertKeyWithDouble(double latLng) {
        // format to four decimal places first
        String val = String.format(Locale.getDefault(), "%.4f", latLng);
        int valLenth = val.length();
        // Take the first valLenth-1 length
        String key = val.substring(0, valLenth - 1);
        // Take the last number
        int last = Integer.parseInt(val.substring(valLenth - 1, valLenth));
        String lastKey;
        if (last <= 3) {
            lastKey = "0";
        } else if (last <= 6) {
            lastKey = "5";
        } else {
            lastKey = "0";
            // Round to three decimal places
            key = String.format(Locale.getDefault(), "%.3f", latLng);
        }
        return String.format("%s%s", key, lastKey);
    }

    public static String compactKeyWithLatLng(double lat, double lng) {
        String latKey = convertKeyWithDouble(lat);
        String lngKey = convertKeyWithDouble(lng);
        // Joins the two bucketed values with an underscore, so 31.23456 and 121.47 give
        // 31.2345_121.4700, and nearby points can share one key.
        return String.format("%s_%s", latKey, lngKey);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SmartRegionGPS(int type, String desc, double lat, double lng) {
        this.uuid = UUID.randomUUID().toString();
        this.createTime = CalendarUtils.getTimestamp();
        this.desc = desc;
        this.type = type;
        this.compactKey = compactKeyWithLatLng(lat, lng);
        this.latitude = lat;
        this.longitude = lng;
        this.radius = DEFAULT_REGION_RADIUS;
    }

    public SmartRegionGPS() {
    }
}
