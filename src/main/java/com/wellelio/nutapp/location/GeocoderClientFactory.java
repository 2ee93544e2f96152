/*
 * Chooses a reverse-geocoding client from the coordinates, the current user's map source and the
 * phone brand, and returns a new instance on each call. Points inside China follow the user's map
 * source, while points outside it depend only on the brand.
 */
package com.wellelio.nutapp.location;

import cn.bingerz.android.geopoint.GeoPoint;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.client.AMapGeocoderClient;
import com.wellelio.nutapp.location.geocode.client.DefaultGeocoderClient;
import com.wellelio.nutapp.location.geocode.client.HWMapGeocoderClient;
import com.wellelio.nutapp.location.geocode.client.MapBoxGeocoderClient;
import com.wellelio.nutapp.util.GeneralUtil;

public class GeocoderClientFactory {
    private static boolean isHuawei(){
        return GeneralUtil.isPhoneBrand("HUAWEI");
    }

    public static GeocoderClient getGeocoderClient(double latitude, double longitude) {
        // Inside China the user's map source decides; a null user or an unrecognised source falls
        // back to MapBox, so this branch never returns null.
        if(GeoPoint.insideChina(latitude, longitude)) {
            GeocoderClient client = null;
            User user = MyUserManager.getInstance().getUser();
            if ((user != null) && (user.mapSource == User.MAP_SOURCE_AMAP)) {
                client = new AMapGeocoderClient();
            } else if((user != null) && (user.mapSource == User.MAP_SOURCE_MAPBOX)) {
                client = new MapBoxGeocoderClient();
            } else if((user != null) && (user.mapSource == User.MAP_SOURCE_HWMAP)) {
                client = new HWMapGeocoderClient();
            } else {
                 client = new MapBoxGeocoderClient();
            }

            return  client;
        } else {
            // Outside China the user's setting is ignored: HUAWEI phones get the HUAWEI client and
            // all others get the default one.
            if(isHuawei()) {
                return new HWMapGeocoderClient();
            } else {
                return new DefaultGeocoderClient();
            }
        }
    }
}
