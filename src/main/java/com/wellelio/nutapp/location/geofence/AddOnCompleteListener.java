/*
 * Callback that reports the registered geofence IDs and a result code once creation finishes.
 */
package com.wellelio.nutapp.location.geofence;

import java.util.List;

public interface AddOnCompleteListener {
    void onCompleted(List<String> geofences, int errorCode);
}
