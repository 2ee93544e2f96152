/*
 * Gson model for the safe-region JSON kept in User.safeRegionAndroid: an open flag plus SSID lists
 * for home, company and other places.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WifiRegion {
    /**
     * User treats exactly "1" as open.
     */
    @SerializedName("open")
    public String open;

    public ArrayList<String> home;

    public ArrayList<String> company;

    public ArrayList<String> other;

    @Override
    public String toString() {
        return "WifiRegion{" +
                "open='" + open + '\'' +
                ", home=" + home +
                ", company=" + company +
                ", other=" + other +
                '}';
    }
}
