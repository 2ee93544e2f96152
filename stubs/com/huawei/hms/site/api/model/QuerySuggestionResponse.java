// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): the places a search found.
package com.huawei.hms.site.api.model;

import java.util.List;

public class QuerySuggestionResponse {
    private final List<Site> mSites;

    public QuerySuggestionResponse(List<Site> sites) {
        mSites = sites;
    }

    public List<Site> getSites() {
        return mSites;
    }
}
