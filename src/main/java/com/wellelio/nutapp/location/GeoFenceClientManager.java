package com.wellelio.nutapp.location;

import android.content.Context;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.geofence.client.GMSGeoFenceClient;
import com.wellelio.nutapp.util.GeneralUtil;

public class GeoFenceClientManager {
    public static GeoFenceClientApi createClient(Context context){
        // The Google Play channel, or the wellelio channel with a foreign user, gets GMS. Everyone
        // else gets the brand-based factory.
        if (GeneralUtil.isUMChannel(context, "googleplay")|| (GeneralUtil.isUMChannel(context, "wellelio") && MyUserManager.getInstance().isForeignUser())) {
            return new GMSGeoFenceClient();
        }
        return GeoFenceClientFactory.getGeoFenceClient();
    }
}
