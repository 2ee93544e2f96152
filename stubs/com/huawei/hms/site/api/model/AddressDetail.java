// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): the parts of a place's address.
package com.huawei.hms.site.api.model;

import android.location.Address;

public class AddressDetail {
    private final Address mAddress;

    AddressDetail(Address address) {
        mAddress = address;
    }

    public String getAdminArea() {
        return mAddress.getAdminArea();
    }

    public String getSubAdminArea() {
        return mAddress.getSubAdminArea();
    }

    public String getLocality() {
        return mAddress.getLocality();
    }

    public String getSubLocality() {
        return mAddress.getSubLocality();
    }

    public String getThoroughfare() {
        return mAddress.getThoroughfare();
    }

    public String getStreetNumber() {
        return mAddress.getSubThoroughfare();
    }
}
