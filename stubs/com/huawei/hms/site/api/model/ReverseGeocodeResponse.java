// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): the places found at a point.
package com.huawei.hms.site.api.model;

import java.util.List;

public class ReverseGeocodeResponse {
    private final List<Site> mSites;

    public ReverseGeocodeResponse(List<Site> sites) {
        mSites = sites;
    }

    public List<Site> getSites() {
        return mSites;
    }
}
