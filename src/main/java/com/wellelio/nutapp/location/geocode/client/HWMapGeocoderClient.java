/*
 * Reverse geocodes a coordinate through the HMS site kit. reGeocoder stores the context and
 * listener and rejects offline devices and the point (0, 0). It then has geocoderAMap build a
 * ReverseGeocodeRequest and send it through a search service created from the hwmap_access_token
 * string resource. The result listener logs each returned site, converts the first with
 * buildMixAddress and reports it with code 0. An empty site list, a search error or an exception
 * while mapping reports -1.
 */
package com.wellelio.nutapp.location.geocode.client;

import android.content.Context;

import com.huawei.hms.site.api.SearchResultListener;
import com.huawei.hms.site.api.SearchService;
import com.huawei.hms.site.api.SearchServiceFactory;
import com.huawei.hms.site.api.model.Coordinate;
import com.huawei.hms.site.api.model.ReverseGeocodeRequest;
import com.huawei.hms.site.api.model.ReverseGeocodeResponse;
import com.huawei.hms.site.api.model.SearchStatus;
import com.huawei.hms.site.api.model.Site;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.List;

import timber.log.Timber;

/**
 * Runs an HMS site reverse geocode of the point and maps the first returned site into a
 * MixAddress, reporting 0 on success and -1 on the failures handled below.
 */
public class HWMapGeocoderClient extends GeocoderClient {

    private SearchService searchService;

    @Override
    public void reGeocoder(Context context, double latitude, double longitude, ReGeocodeAddressListener geocodeListener) {
        // A null context is thrown as a caller error instead of being reported through the
        // listener.
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        this.mContext = context;
        this.mGeocodeListener = geocodeListener;

        if (!GeneralUtil.isConnected(context)) {
            reGeocodeResult(null, -1);
            return;
        }

        // Only the exact point (0.0, 0.0) is refused; a single zero coordinate is still looked up.
        if (latitude == 0.0 && longitude == 0.0) {
            Timber.e("reGeocode failure, latitude and longitude is 0.0");
            reGeocodeResult(null, -1);
        } else {
            geocoderAMap(context, latitude, longitude);
        }
    }

    /**
     * Every field is read from the site's address. When getAddress() is null, only the timestamp
     * and coordinates are filled. The street number is copied into both subThoroughfare and
     * thoroughfareNumber.
     */
    public MixAddress buildMixAddress(double latitude, double longitude, Site regeocodeAddress) {
        MixAddress mixAddress = new MixAddress();
        mixAddress.createTime = CalendarUtils.getTimestamp();
        mixAddress.latitude = latitude;
        mixAddress.longitude = longitude;

        if (regeocodeAddress.getAddress() != null) {
            mixAddress.adminArea = regeocodeAddress.getAddress().getAdminArea();
            mixAddress.subAdminArea = regeocodeAddress.getAddress().getSubAdminArea();       // 市级（Sub-administrative region）  例如：北京市市辖区朝阳区
            mixAddress.locality = regeocodeAddress.getAddress().getLocality();
            mixAddress.subLocality = regeocodeAddress.getAddress().getSubLocality();
            mixAddress.thoroughfare = regeocodeAddress.getAddress().getThoroughfare();      // 道路  例如：苹果园路

            if (regeocodeAddress.getAddress().getStreetNumber() != null) {
                mixAddress.subThoroughfare = regeocodeAddress.getAddress().getStreetNumber();    // 门牌号  例如：1号院陶阳路1号
            }
            if (regeocodeAddress.getAddress().getStreetNumber() != null) {
                mixAddress.thoroughfareNumber = regeocodeAddress.getAddress().getStreetNumber();
            }
        }

        return mixAddress;
    }


    /**
     * Sends the HMS reverse geocode request. The listener is built first and passed along with the
     * request, so the result arrives asynchronously through its callbacks.
     */
    private void geocoderAMap(Context context, final double latitude, final double longitude) {
        // Create a request body.
        ReverseGeocodeRequest request = new ReverseGeocodeRequest();
        // Set the coordinates of the point to look up.
        request.setLocation(new Coordinate(latitude, longitude));
        // Instantiate the listener for reverse geocoding result callback.
        SearchResultListener<ReverseGeocodeResponse> resultListener = new SearchResultListener<ReverseGeocodeResponse>() {

            @Override
            public void onSearchResult(ReverseGeocodeResponse results) {
                // A null response returns here without any reGeocodeResult call.
                if (results == null) {
                    return;
                }
                List<Site> sites = results.getSites();
                // The size check treats an empty list the same as a null one, giving -1.
                if (sites == null || sites.size() <= 0) {
                    Timber.e("onSearchResult size is zero");
                    reGeocodeResult(null, -1);
                    return;
                }
                // Every site is logged, but only the first is converted below.
                for (Site site : sites) {
                    Timber.i(String.format("siteId: '%s', name: %s\r\n", site.getSiteId(), site.getName()));
                }

                // buildMixAddress can throw on an unexpected site, and the catch turns that into
                // -1.
                try {
                    Site site = sites.get(0);
                    MixAddress mixAddress = buildMixAddress(latitude, longitude, site);
                    reGeocodeResult(mixAddress, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    reGeocodeResult(null, -1);
                }
            }

            @Override
            public void onSearchError(SearchStatus status) {
                Timber.i("Error : " + status.getErrorCode() + " " + status.getErrorMessage());
                reGeocodeResult(null, -1);
            }
        };
        // Instantiate the search service and call the reverse geocoding API.
        SearchServiceFactory.create(context, context.getString((R.string.hwmap_access_token))).reverseGeocode(request, resultListener);
    }
}
