/*
 * Reverse geocodes a coordinate through the Mapbox geocoding API, limited to address features.
 * reGeocoder stores the context and listener and rejects offline devices and the point (0, 0).
 * geocoderMapBox then builds a MapboxGeocoding request with the mapbox_access_token resource and
 * enqueues it. The Retrofit callback maps the first feature with buildMixAddress and reports 0.
 * The other paths, such as transport failures, build errors and empty answers, report -1.
 */
package com.wellelio.nutapp.location.geocode.client;

import android.content.Context;

import com.mapbox.api.geocoding.v5.GeocodingCriteria;
import com.mapbox.api.geocoding.v5.MapboxGeocoding;
import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.api.geocoding.v5.models.GeocodingResponse;
import com.mapbox.core.exceptions.ServicesException;
import com.mapbox.geojson.Point;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class MapBoxGeocoderClient extends GeocoderClient {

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

        // Only the exact pair (0.0, 0.0) is rejected; a point such as (0.0, 12.5) is still sent.
        if (latitude == 0.0 && longitude == 0.0) {
            Timber.e("reGeocode failure, latitude and longitude is 0.0");
            reGeocodeResult(null, -1);
        } else {
            geocoderMapBox(context, latitude, longitude);
        }
    }

    /**
     * Only thoroughfare (the feature's text()) and thoroughfareNumber (its address()) are filled;
     * the region fields stay null.
     */
    public MixAddress buildMixAddress(double latitude, double longitude, CarmenFeature regeocodeAddress) {
        MixAddress mixAddress = new MixAddress();
        mixAddress.createTime = CalendarUtils.getTimestamp();
        mixAddress.latitude = latitude;
        mixAddress.longitude = longitude;
        mixAddress.thoroughfare = regeocodeAddress.text();
        mixAddress.thoroughfareNumber = regeocodeAddress.address();
        return mixAddress;
    }


    private void geocoderMapBox(Context context, final double latitude, final double longitude) {
        try {
            // build() can throw ServicesException, which the catch at the end reports as -1.
            MapboxGeocoding client = MapboxGeocoding.builder()
                    .accessToken(context.getString(R.string.mapbox_access_token))
                    .query(Point.fromLngLat(longitude, latitude))
                    .geocodingTypes(GeocodingCriteria.TYPE_ADDRESS)
                    .build();

            // The request runs asynchronously, and its outcome arrives in onResponse or onFailure.
            client.enqueueCall(new Callback<GeocodingResponse>() {
                @Override
                public void onResponse(Call<GeocodingResponse> call, Response<GeocodingResponse> response) {
                    // A body that is non-null and holds at least one feature is mapped; otherwise
                    // -1 is reported.
                    if (response.body() != null) {
                        List<CarmenFeature> results = response.body().features();

                        if (results.size() > 0) {
                            // Only the first feature is converted; any later ones are ignored.
                            CarmenFeature feature = results.get(0);

                            try {
                                MixAddress mixAddress = buildMixAddress(latitude, longitude, feature);
                                reGeocodeResult(mixAddress, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                reGeocodeResult(null, -1);
                            }
                            // Returns after either outcome of the mapping, so the trailing -1
                            // below never adds a second report.
                            return;
                        }
                    }
                    reGeocodeResult(null, -1);
                }

                @Override
                public void onFailure(Call<GeocodingResponse> call, Throwable throwable) {
                    Timber.e("Geocoding Failure: %s", throwable.getMessage());
                    reGeocodeResult(null, -1);
                }
            });
        } catch (ServicesException servicesException) {
            Timber.e("Error geocoding: %s", servicesException.toString());
            servicesException.printStackTrace();
            reGeocodeResult(null, -1);
        }
    }
}
