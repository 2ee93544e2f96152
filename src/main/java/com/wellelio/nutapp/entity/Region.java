package com.wellelio.nutapp.entity;

/**
 * The circle picked on the map region screen: its centre in map coordinates, radius in metres and
 * address text.
 */
public class Region {
    public String address;
    public double latitude;
    public double longitude;
    public int radius;

    /**
     * The centre comes from the map's camera or clicks, so it is already a map coordinate.
     */
    public CustomLatLng getLatLng() {
        return new CustomLatLng(true, latitude, longitude);
    }

    /**
     * 0,0 counts as no region yet, as in Position.isValid().
     */
    public boolean isValid() {
        return latitude != 0.0 && longitude != 0.0;
    }
}
