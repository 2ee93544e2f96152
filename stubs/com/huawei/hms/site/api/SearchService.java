// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): place search handed on to
// Android's Geocoder. A reverse geocode, and a suggestion request with a location, get the places
// the Geocoder finds at that point; a suggestion request without one gets the places named by its
// query. Radius, children, strict bounds and countries have no Geocoder counterpart and are not
// applied. The listener is told on the main thread.
package com.huawei.hms.site.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.site.api.model.Coordinate;
import com.huawei.hms.site.api.model.QuerySuggestionRequest;
import com.huawei.hms.site.api.model.QuerySuggestionResponse;
import com.huawei.hms.site.api.model.ReverseGeocodeRequest;
import com.huawei.hms.site.api.model.ReverseGeocodeResponse;
import com.huawei.hms.site.api.model.SearchStatus;
import com.huawei.hms.site.api.model.Site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchService {
    private static final int MAX_RESULTS = 5;

    private final Context mContext;

    SearchService(Context context) {
        mContext = context;
    }

    public void querySuggestion(QuerySuggestionRequest request,
                                final SearchResultListener<QuerySuggestionResponse> listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            Geocoder geocoder = new Geocoder(mContext);
            Coordinate location = request.getLocation();
            List<Address> addresses = location != null
                    ? geocoder.getFromLocation(location.getLat(), location.getLng(), MAX_RESULTS)
                    : geocoder.getFromLocationName(request.getQuery(), MAX_RESULTS);
            final List<Site> sites = new ArrayList<>();
            if (addresses != null) {
                for (Address address : addresses) {
                    sites.add(new Site(address));
                }
            }
            handler.post(() -> listener.onSearchResult(new QuerySuggestionResponse(sites)));
        } catch (IOException | IllegalArgumentException e) {
            final SearchStatus status = new SearchStatus(e.getClass().getSimpleName(), e.getMessage());
            handler.post(() -> listener.onSearchError(status));
        }
    }

    public void reverseGeocode(ReverseGeocodeRequest request,
                               final SearchResultListener<ReverseGeocodeResponse> listener) {
        QuerySuggestionRequest pointRequest = new QuerySuggestionRequest();
        pointRequest.setLocation(request.getLocation());
        querySuggestion(pointRequest, new SearchResultListener<QuerySuggestionResponse>() {
            @Override
            public void onSearchResult(QuerySuggestionResponse results) {
                listener.onSearchResult(new ReverseGeocodeResponse(results.getSites()));
            }

            @Override
            public void onSearchError(SearchStatus status) {
                listener.onSearchError(status);
            }
        });
    }
}
