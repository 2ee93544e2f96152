// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): makes the search service.
package com.huawei.hms.site.api;

import android.content.Context;

public class SearchServiceFactory {
    /** The stand-in asks Android's Geocoder, which needs no key. */
    public static SearchService create(Context context, String apiKey) {
        return new SearchService(context);
    }
}
