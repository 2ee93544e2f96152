/*
 * Records a Wi-Fi network by SSID together with a connect or disconnect type and a description.
 * Gson maps the annotated fields to JSON.
 */
package com.wellelio.nutapp.db.entity;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.util.CalendarUtils;

/**
 * 
 * @Description: Related information of intelligent SSID
 */
public class SmartRegionWiFi {
    public static final int TYPE_DISCONNECT = 0;
    public static final int TYPE_CONNECT = 1;

    private int id;

    @SerializedName("type")
    public int type;
    @SerializedName("desc")
    public String desc;
    @SerializedName("ssid")
    public String ssid;
    @SerializedName("createTime")
    public long createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stamps createTime with the current timestamp, and id stays 0 until setId is called.
     */
    public SmartRegionWiFi(int type, String desc, String ssid) {
        this.createTime = CalendarUtils.getTimestamp();
        this.desc = desc;
        this.type = type;
        this.ssid = ssid;
    }

    public SmartRegionWiFi() {
    }
}
