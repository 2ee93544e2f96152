/*
 * Receives Google Play services broadcasts and turns them into app-local status updates. An intent
 * carrying an activity recognition result is formatted as a list of detected activities and passed
 * to RecognitionClientApi.broadcastRecognitionChange. Any other intent is read as a geofencing
 * event, summarised as fence ids plus the error code, and passed with an enter/exit status to
 * GeoFenceClientApi.broadcastGeoFenceChange. No action string is checked, so the presence of a
 * recognition result alone decides the branch.
 */
package com.wellelio.nutapp.location.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.location.recognition.client.GMSActivityRecognition;

import java.util.List;

public class GMSGeoFenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            StringBuilder locationBuilder = new StringBuilder();
            // GMSActivityRecognition builds its intent without an action, so this payload check is
            // what separates recognition intents from geofence intents.
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                if (result != null) {
                    locationBuilder.append("Type: ");
                    List<DetectedActivity> activities = result.getProbableActivities();
                    // For WALKING at 80 and STILL at 20 this builds "Type: walking(80) still(20)
                    // "; an empty list still broadcasts just "Type: ".
                    for (DetectedActivity activity : activities) {
                        locationBuilder.append(GMSActivityRecognition.getTypeName(activity.getType())).append("(").append(activity.getConfidence()).append(") ");
                    }
                    RecognitionClientApi.broadcastRecognitionChange(context, locationBuilder.toString());
                }
            } else {
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                int errorCode = event.getErrorCode();
                int geoFenceTransition = event.getGeofenceTransition();

                List<Geofence> geoFenceList = event.getTriggeringGeofences();
                // error events carry no triggering geofences
                if (geoFenceList != null) {
                    for (int i = 0; i < geoFenceList.size(); i++) {
                        locationBuilder.append("id :").append(geoFenceList.get(i).getRequestId()).append("\n");
                    }
                }
                // Any transition value other than enter or exit leaves status at -1. For fence "a"
                // entering with error 0, the text is "id :a\nerrorcode: 0\n" and status is 1.
                int status = -1;
                locationBuilder.append("errorcode: ").append(errorCode).append("\n");
                switch (geoFenceTransition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        status = 1;
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        status = 2;
                        break;
                }

                GeoFenceClientApi.broadcastGeoFenceChange(context, locationBuilder.toString(), status);
            }

        }
    }
}
