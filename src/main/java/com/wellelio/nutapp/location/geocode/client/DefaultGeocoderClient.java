/*
 * Reverse geocodes a coordinate with the platform android.location.Geocoder on a background
 * AsyncTask. reGeocoder makes the same context, network and (0, 0) checks as the other clients.
 * GeocodeTask then looks up one address off the main thread and builds a MixAddress in
 * doInBackground. onPostExecute reports 0 when there is an address and -1 when the result is null.
 * The task holds the client only through a WeakReference.
 */
package com.wellelio.nutapp.location.geocode.client;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class DefaultGeocoderClient extends GeocoderClient {

    @Override
    public void reGeocoder(Context context, double latitude, double longitude, ReGeocodeAddressListener geocodeListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        this.mContext = context;
        this.mGeocodeListener = geocodeListener;
        if (!GeneralUtil.isConnected(context)) {
            reGeocodeResult(null, -1);
            return;
        }

        if (latitude == 0.0 && longitude == 0.0) {
            Timber.e("reGeocode failure, latitude and longitude is 0.0");
            reGeocodeResult(null, -1);
        } else {
            geoCoderDefault(latitude, longitude);
        }
    }

    private void geoCoderDefault(final double latitude, final double longitude) {
        // Latitude and longitude are passed as varargs in that order and read back as args[0] and
        // args[1].
        new GeocodeTask(this).execute(latitude, longitude);
    }

    private static class GeocodeTask extends AsyncTask<Double, Void, MixAddress> {
        /**
         * A weak reference means a pending lookup does not keep the client reachable; if the
         * client has been collected, the result is dropped.
         */
        private WeakReference<DefaultGeocoderClient> geocoderClientReference;

        GeocodeTask(DefaultGeocoderClient geocoderClient) {
            this.geocoderClientReference = new WeakReference<>(geocoderClient);
        }

        @Override
        protected MixAddress doInBackground(Double... args) {
            // Every failure becomes a null return. An empty address list throws on get(0), and a
            // collected client makes the mContext read throw; both end in the catch.
            try {
                DefaultGeocoderClient geocoderClient = geocoderClientReference.get();
                double latitude = args[0];
                double longitude = args[1];

                Geocoder geocoder = new Geocoder(geocoderClient.mContext, Locale.getDefault());
                // The third argument asks for at most one match, so get(0) is the only candidate.
                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                Address address = addressList.get(0);
                return buildMixAddress(latitude, longitude, address);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MixAddress mixAddress) {
            // AsyncTask runs this on the main thread after doInBackground. If the client is gone
            // by then, nothing is reported at all.
            DefaultGeocoderClient geocoderClient = geocoderClientReference.get();
            if (geocoderClient != null) {
                int result = mixAddress != null ? 0 : -1;
                geocoderClient.reGeocodeResult(mixAddress, result);
            }
        }
    }

    /**
     * Static, so the nested task can call it without a client instance. Unlike the AMap mapping,
     * it fills countryName and leaves thoroughfareNumber unset.
     */
    public static MixAddress buildMixAddress(double latitude, double longitude, Address address) {
        MixAddress mixAddress = new MixAddress();
        mixAddress.createTime = CalendarUtils.getTimestamp();
        mixAddress.latitude = latitude;
        mixAddress.longitude = longitude;

        mixAddress.countryName = address.getCountryName();
        mixAddress.adminArea = address.getAdminArea();
        mixAddress.subAdminArea = address.getSubAdminArea();       // 市级（Sub-administrative region）  例如：北京市市辖区朝阳区
        mixAddress.locality = address.getLocality();
        mixAddress.subLocality = address.getSubLocality();
        mixAddress.thoroughfare = address.getThoroughfare();       // 道路  例如：苹果园路
        mixAddress.subThoroughfare = address.getSubThoroughfare(); // 门牌号  例如：1号院陶阳路1号
        return mixAddress;
    }
}
