// Stand-in for cn.bingerz.android.fastlocation (not served): told a fix, or null when none can be had.
package cn.bingerz.android.fastlocation;

import android.location.Location;

public interface LocationResultListener {
    void onResult(Location location);
}
