/*
 * Picks a geofence client by phone brand, building a new HUAWEI client on HUAWEI phones and a new
 * AMap client on any other brand at each call.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.geofence.client.AMapGeoFenceClient;
import com.wellelio.nutapp.location.geofence.client.HWGeoFenceClient;
import com.wellelio.nutapp.util.GeneralUtil;

public class GeoFenceClientFactory {
    private static boolean isHuawei(){
        return GeneralUtil.isPhoneBrand("HUAWEI");
    }

    public static GeoFenceClientApi getGeoFenceClient(){
        if(isHuawei()){
            return new HWGeoFenceClient();
        }else {
            return new AMapGeoFenceClient();
        }
    }
}
