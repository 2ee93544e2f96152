// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): a marker on the map.
package com.huawei.hms.maps.model;

import java.util.List;

public class Marker {
    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private final List<Marker> mOwner;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    /** Made by the map, which keeps its markers in owner. */
    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        mId = id;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
        mOwner = owner;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
