// Stand-in for the HMS Map Kit (com.huawei.hms.maps, not served): where the my-location layer gets
// its fixes from.
package com.huawei.hms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
