/*
 * Receives a reverse-geocoded MixAddress together with its result code.
 */
package com.wellelio.nutapp.location.geocode;

public interface ReGeocodeAddressListener {
    public void onReGeocode(MixAddress address, int rCode);
}
