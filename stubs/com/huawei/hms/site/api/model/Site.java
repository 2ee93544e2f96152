// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): a place, made from one of the
// Geocoder's addresses.
package com.huawei.hms.site.api.model;

import android.location.Address;

public class Site {
    private final String mSiteId;
    private final String mName;
    private final String mFormatAddress;
    private final AddressDetail mAddress;

    public Site(Address address) {
        // The ID here is the address's "latitude,longitude" text, not an ID issued by the Site Kit
        // service.
        mSiteId = address.getLatitude() + "," + address.getLongitude();
        mName = address.getFeatureName();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        mFormatAddress = lines.toString();
        mAddress = new AddressDetail(address);
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getName() {
        return mName;
    }

    public String getFormatAddress() {
        return mFormatAddress;
    }

    public AddressDetail getAddress() {
        return mAddress;
    }
}
