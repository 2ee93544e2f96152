// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): told the result of a search.
package com.huawei.hms.site.api;

import com.huawei.hms.site.api.model.SearchStatus;

public interface SearchResultListener<T> {
    void onSearchResult(T results);

    void onSearchError(SearchStatus status);
}
