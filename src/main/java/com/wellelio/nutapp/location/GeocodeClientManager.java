/*
 * Passes the coordinates straight to GeocoderClientFactory and adds no logic of its own.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.geocode.GeocoderClient;

public class GeocodeClientManager {
    public static GeocoderClient getGeocoderClient(double latitude, double longitude) {
        return GeocoderClientFactory.getGeocoderClient(latitude, longitude);
    }
}
