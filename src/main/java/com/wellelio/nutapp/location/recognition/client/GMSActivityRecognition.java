/*
 * Google Play services implementation of activity recognition. initApi must run first: it stores
 * the context and the ActivityRecognitionClient, and until then createRecognition and
 * removeRecognition only log an error and never call their listener. Registration and removal both
 * use one lazily built broadcast PendingIntent aimed at GMSGeoFenceBroadcastReceiver, which
 * decodes the results and rebroadcasts them. That receiver uses getTypeName to turn activity codes
 * into the labels it prints. Outcomes reach the caller asynchronously through OnResultListener.
 */
package com.wellelio.nutapp.location.recognition.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.wellelio.nutapp.location.receiver.GMSGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.location.recognition.OnResultListener;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.util.CompatibilityUtils;

import timber.log.Timber;

public class GMSActivityRecognition extends RecognitionClientApi {

    private ActivityRecognitionClient mRecognitionClient;
    private PendingIntent mPendingIntent;

    @Override
    public void initApi(Context context) {
        // A null context fails fast because both the client and the PendingIntent need it.
        if (context == null) {
            throw new IllegalArgumentException("GMSActivityRecognition Init exception, context is null.");
        } else {
            // Only the first call takes effect; later calls, even with another context, keep the
            // original context and client.
            if (mRecognitionClient == null) {
                mContext = context;
                mRecognitionClient = ActivityRecognition.getClient(context);
            }
        }
    }

    /**
     * Caches the PendingIntent so that removeRecognition hands the service the same instance that
     * createRecognition registered with.
     */
    private PendingIntent getRecognitionPendingIntent() {

        if (mPendingIntent == null) {
            Intent intent = new Intent(mContext, GMSGeoFenceBroadcastReceiver.class);
            int flag = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses request code 0 and an intent with no action; the receiver tells these intents
            // apart from geofence events by their payload, not by an action.
            mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flag);
        }
        return mPendingIntent;
    }

    @Override
    public void createRecognition(OnResultListener listener) {
        if (mRecognitionClient != null) {
            // Success or failure is reported later on the task's listeners; a null listener is
            // allowed and only skips the callback.
            mRecognitionClient.requestActivityUpdates(RECOGNITION_INTERVAL, getRecognitionPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Timber.i("GMSActivityRecognition createRecognition onSuccess");
                            if (listener != null) {
                                listener.onResult(true);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Timber.i("GMSActivityRecognition createRecognition onFailure:" + e.getMessage());
                            if (listener != null) {
                                listener.onResult(false);
                            }
                        }
                    });
        } else {
            // With no client the listener is never invoked, so a caller waiting on it gets no
            // answer.
            Timber.e("GMSActivityRecognition createActivityRecognition fail, recognitionService client is null.");
        }
    }

    @Override
    public void removeRecognition(OnResultListener listener) {
        if (mRecognitionClient != null) {
            // Unregisters using the cached PendingIntent; if createRecognition never ran, a new
            // one with the same target is built here.
            mRecognitionClient.removeActivityUpdates(getRecognitionPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Timber.i("GMSActivityRecognition removeRecognition onSuccess");
                            if (listener != null) {
                                listener.onResult(true);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Timber.i("GMSActivityRecognition removeRecognition onFailure:" + e.getMessage());
                            if (listener != null) {
                                listener.onResult(false);
                            }
                        }
                    });
        } else {
            Timber.e("GMSActivityRecognition removeActivityRecognition fail, recognitionService client is null.");
        }
    }

    /**
     * Maps a DetectedActivity code to the label shown in broadcasts; codes without a case, such as
     * UNKNOWN, become "unknown".
     */
    public static String getTypeName(int type) {
        String typeName;
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                typeName = "vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                typeName = "bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                typeName = "walking/running";
                break;
            case DetectedActivity.WALKING:
                typeName = "walking";
                break;
            case DetectedActivity.RUNNING:
                typeName = "running";
                break;
            case DetectedActivity.STILL:
                typeName = "still";
                break;
            case DetectedActivity.TILTING:
                typeName = "tilting";
                break;
            default:
                typeName = "unknown";
        }
        return typeName;
    }

}
