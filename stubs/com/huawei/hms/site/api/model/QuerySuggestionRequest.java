// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): a place search. SearchService
// reads the query and the location; the other settings are taken and not kept (see SearchService).
package com.huawei.hms.site.api.model;

import java.util.List;

public class QuerySuggestionRequest {
    private String mQuery;
    private Coordinate mLocation;

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    public Coordinate getLocation() {
        return mLocation;
    }

    public void setLocation(Coordinate location) {
        mLocation = location;
    }

    public void setRadius(Integer radius) {
    }

    public void setChildren(boolean children) {
    }

    public void setStrictBounds(boolean strictBounds) {
    }

    public void setCountries(List<String> countries) {
    }
}
