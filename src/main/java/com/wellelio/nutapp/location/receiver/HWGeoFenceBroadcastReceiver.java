/*
 * Receives Huawei location service broadcasts and forwards them as app-local updates, choosing the
 * branch by the intent action. The geofence action is decoded into GeofenceData, summarised as
 * fence ids plus the error code, and sent with an enter/exit status to
 * GeoFenceClientApi.broadcastGeoFenceChange. The recognition action, which HWActivityRecognition
 * sets on its PendingIntent, is decoded into detected activities and sent to
 * RecognitionClientApi.broadcastRecognitionChange. Intents with any other action, or whose payload
 * decodes to null, are dropped without a broadcast.
 */
package com.wellelio.nutapp.location.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.location.ActivityIdentificationData;
import com.huawei.hms.location.ActivityIdentificationResponse;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.HWActivityRecognition;

import java.util.List;

public class HWGeoFenceBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            StringBuilder locationBuilder = new StringBuilder();
            if ("com.wellelio.action.geofence.hm.broadcast".equals(action)) {
                GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
                if (geofenceData != null) {
                    int errorCode = geofenceData.getErrorCode();
                    int transFormations = geofenceData.getConversion();
                    List<Geofence> list = geofenceData.getConvertingGeofenceList();
                    // Each converting fence adds one "id :<uniqueId>" line ahead of the single
                    // error code line.
                    for (int i = 0; i < list.size(); i++) {
                        locationBuilder.append("id :").append(list.get(i).getUniqueId()).append("\n");
                    }
                    // Status stays -1 for any conversion other than 1 or 2. For fence "a" entering
                    // with error 0, the text is "id :a\nerrorcode: 0\n" and status is 1.
                    int status = -1;
                    locationBuilder.append("errorcode: ").append(errorCode).append("\n");
                    // 1: enter, 2: exit
                    switch (transFormations) {
                        case 1:
                            status = 1;
                            break;
                        case 2:
                            status = 2;
                            break;
                    }
                    GeoFenceClientApi.broadcastGeoFenceChange(context, locationBuilder.toString(), status);
                }
            } else if (HWActivityRecognition.ACTION_RECOGNITION_BROADCAST.equals(action)) {
                ActivityIdentificationResponse response = ActivityIdentificationResponse.getDataFromIntent(intent);
                if (response != null) {
                    List<ActivityIdentificationData> activityDataList = response.getActivityIdentificationDatas();
                    // Unlike the Google receiver, a missing or empty activity list sends no
                    // broadcast at all.
                    if (activityDataList != null && activityDataList.size() > 0) {
                        locationBuilder.append("Type: ");
                        for (int idx = 0; idx < activityDataList.size(); idx++) {
                            // Each label is followed by its possibility in parentheses, e.g.
                            // "Type: vehicle(70) still(30) ".
                            locationBuilder.append(HWActivityRecognition.getTypeName(
                                    activityDataList.get(idx).getIdentificationActivity()))
                                    .append("(").append(activityDataList.get(idx).getPossibility()).append(") ");
                        }
                        RecognitionClientApi.broadcastRecognitionChange(context, locationBuilder.toString());
                    }
                }
            }
        }
    }
}
