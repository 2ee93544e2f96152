/*
 * Reverse geocodes a coordinate through the AMap search SDK and turns the answer into a
 * MixAddress. reGeocoder stores the context and listener on the base class and rejects offline
 * devices and the exact point (0, 0). Otherwise geocoderAMap sends an asynchronous query, and its
 * callback builds the address with buildMixAddress. Each handled outcome ends in one
 * reGeocodeResult call: 0 with the address on success, or -1 with null on failure.
 */
package com.wellelio.nutapp.location.geocode.client;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.List;

import timber.log.Timber;

public class AMapGeocoderClient extends GeocoderClient {

    @Override
    public void reGeocoder(Context context, double latitude, double longitude, ReGeocodeAddressListener geocodeListener) {
        // A null context is thrown as a caller error instead of being reported, so no listener
        // callback happens in this case.
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        // Each call overwrites these shared base-class fields. They are set before the checks
        // below, so they hold even when the call ends early.
        this.mContext = context;
        this.mGeocodeListener = geocodeListener;

        if (!GeneralUtil.isConnected(context)) {
            reGeocodeResult(null, -1);
            return;
        }

        // Only the exact pair (0.0, 0.0) is rejected; a point such as (0.0, 12.5) still goes to
        // the service.
        if (latitude == 0.0 && longitude == 0.0) {
            Timber.e("reGeocode failure, latitude and longitude is 0.0");
            reGeocodeResult(null, -1);
        } else {
            geocoderAMap(context, latitude, longitude);
        }
    }

    /**
     * Maps AMap's province, city, district, township and neighborhood onto the
     * admin-to-thoroughfare fields, and leaves countryName unset. A null regeocodeAddress throws
     * here, and the callback's catch turns that into -1.
     */
    public MixAddress buildMixAddress(double latitude, double longitude, RegeocodeAddress regeocodeAddress) {
        MixAddress mixAddress = new MixAddress();
        mixAddress.createTime = CalendarUtils.getTimestamp();
        mixAddress.latitude = latitude;
        mixAddress.longitude = longitude;

        mixAddress.adminArea = regeocodeAddress.getProvince();
        mixAddress.subAdminArea = regeocodeAddress.getCity();
        mixAddress.locality = regeocodeAddress.getDistrict();
        mixAddress.subLocality = regeocodeAddress.getTownship();
        mixAddress.thoroughfare = regeocodeAddress.getNeighborhood();
        // Only the first road is used, as subThoroughfare. A null or empty list, or a null first
        // entry, leaves that field unset.
        List<RegeocodeRoad> roads = regeocodeAddress.getRoads();
        if (roads != null && !roads.isEmpty()) {
            RegeocodeRoad regeocodeRoad = roads.get(0);
            if (regeocodeRoad != null) {
                mixAddress.subThoroughfare = regeocodeRoad.getName();
            }
        }
        if (regeocodeAddress.getStreetNumber() != null) {
            mixAddress.thoroughfareNumber = regeocodeAddress.getStreetNumber().getNumber();
        }

        return mixAddress;
    }

    /**
     * The GeocodeSearch constructor can throw AMapException, which the catch at the end reports as
     * -1.
     */
    private void geocoderAMap(Context context, final double latitude, final double longitude) {
        try {
            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 200f, GeocodeSearch.GPS);
            // 设置异步反地理编码请求
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    // 1000 is the only code treated as success. Any other value is logged and
                    // reported as -1 without reading the result.
                    if (rCode != 1000) {
                        Timber.e("onReGeocodeSearched rCode:" + rCode);
                        reGeocodeResult(null, -1);
                        return;
                    }

                    // A null result or null address throws inside this block, and the catch
                    // reports -1 so the callback does not fail.
                    try {
                        RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                        MixAddress mixAddress = buildMixAddress(latitude, longitude, regeocodeAddress);
                        reGeocodeResult(mixAddress, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reGeocodeResult(null, -1);
                    }
                }

                // No forward geocode is requested here, so this callback is left empty.
                @Override
                public void onGeocodeSearched(GeocodeResult result, int rCode) {
                }
            });
        } catch (AMapException e) {
            e.printStackTrace();
            reGeocodeResult(null, -1);
        }
    }
}
