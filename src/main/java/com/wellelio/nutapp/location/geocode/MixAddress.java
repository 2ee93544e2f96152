package com.wellelio.nutapp.location.geocode;

import android.text.TextUtils;

/**
 * Reverse-geocoding result in one shape for every map provider, named after
 * android.location.Address. Fields a provider does not fill stay null. createTime ties the
 * address to the position record it was looked up for.
 */
public class MixAddress {

    public long createTime;
    public double latitude;
    public double longitude;

    public String countryName;
    public String adminArea;
    public String subAdminArea;
    public String locality;
    public String subLocality;
    public String thoroughfare;
    public String subThoroughfare;
    public String thoroughfareNumber;

    /**
     * Country down to the street number.
     */
    public String getFormatAddress() {
        return join(countryName, adminArea, subAdminArea, locality, subLocality,
                thoroughfare, subThoroughfare, thoroughfareNumber);
    }

    /**
     * District down to the street number, or the full address when none of those is known.
     */
    public String getSimpleFormatAddress() {
        String address = join(locality, subLocality, thoroughfare, subThoroughfare, thoroughfareNumber);
        return TextUtils.isEmpty(address) ? getFormatAddress() : address;
    }

    /**
     * Skips empty parts and a part equal to the one before (a city that is also its province,
     * a street number that a provider gives twice).
     */
    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        String last = null;
        for (String part : parts) {
            if (TextUtils.isEmpty(part) || part.equals(last)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
            last = part;
        }
        return builder.toString();
    }
}
