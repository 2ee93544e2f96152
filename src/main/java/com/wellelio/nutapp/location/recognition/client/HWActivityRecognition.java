/*
 * Huawei Mobile Services implementation of activity recognition, parallel to the Google one.
 * initApi must run first to store the context and the ActivityIdentificationService; before that,
 * createRecognition and removeRecognition only log and never call their listener. Both use one
 * cached broadcast PendingIntent aimed at HWGeoFenceBroadcastReceiver and tagged with
 * ACTION_RECOGNITION_BROADCAST. The receiver uses that action to tell recognition results from
 * geofence events. Results come back asynchronously through OnResultListener, and getTypeName
 * supplies the activity labels the receiver prints.
 */
package com.wellelio.nutapp.location.recognition.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.location.ActivityIdentification;
import com.huawei.hms.location.ActivityIdentificationData;
import com.huawei.hms.location.ActivityIdentificationService;
import com.wellelio.nutapp.location.receiver.HWGeoFenceBroadcastReceiver;
import com.wellelio.nutapp.location.recognition.OnResultListener;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.util.CompatibilityUtils;

import timber.log.Timber;

public class HWActivityRecognition extends RecognitionClientApi {

    /**
     * Shared with HWGeoFenceBroadcastReceiver, which routes incoming intents by comparing against
     * this constant.
     */
    public static final String ACTION_RECOGNITION_BROADCAST = "com.wellelio.action.recognition.hm.broadcast";

    private ActivityIdentificationService mRecognitionService;
    private PendingIntent mPendingIntent;

    @Override
    public void initApi(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("HWActivityRecognition Init exception, context is null.");
        } else {
            // Only the first call takes effect; a later context is ignored once the service
            // exists.
            if (mRecognitionService == null) {
                mContext = context;
                mRecognitionService = ActivityIdentification.getService(context);
            }
        }
    }

    /**
     * Built once and reused, so that deletion passes the same PendingIntent that creation
     * registered.
     */
    private PendingIntent getPendingIntent() {
        if (mPendingIntent == null) {
            Intent intent = new Intent(mContext, HWGeoFenceBroadcastReceiver.class);
            // Without this action the receiver would match neither of its branches and drop the
            // result.
            intent.setAction(ACTION_RECOGNITION_BROADCAST);
            int flag = CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses request code 0 with the update-current flag, passed through CompatibilityUtils
            // before use.
            mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flag);
        }
        return mPendingIntent;
    }

    @Override
    public void createRecognition(OnResultListener listener) {
        if (mRecognitionService != null) {
            // The interval is the one-minute RECOGNITION_INTERVAL; the outcome is reported
            // asynchronously, and a null listener is skipped.
            mRecognitionService.createActivityIdentificationUpdates(RECOGNITION_INTERVAL, getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Timber.i("HWActivityRecognition createRecognition onSuccess");
                            if (listener != null) {
                                listener.onResult(true);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Timber.i("HWActivityRecognition createRecognition onFailure:" + e.getMessage());
                            if (listener != null) {
                                listener.onResult(false);
                            }
                        }
                    });
        } else {
            // No service means no callback at all, so a caller waiting on the listener gets no
            // answer.
            Timber.e("HWActivityRecognition createRecognition fail, recognitionService client is null.");
        }
    }

    @Override
    public void removeRecognition(OnResultListener listener) {
        if (mRecognitionService != null) {
            // Removes the updates tied to the cached PendingIntent; if none was created yet, an
            // identical one is built for this call.
            mRecognitionService.deleteActivityIdentificationUpdates(getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Timber.i("HWActivityRecognition removeRecognition onSuccess");
                            if (listener != null) {
                                listener.onResult(true);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Timber.i("HWActivityRecognition removeRecognition onFailure:" + e.getMessage());
                            if (listener != null) {
                                listener.onResult(false);
                            }
                        }
                    });
        } else {
            Timber.e("HWActivityRecognition removeRecognition fail, recognitionService client is null.");
        }
    }

    /**
     * Maps an ActivityIdentificationData code to its broadcast label; unmatched codes become
     * "unknown". This mapping has no tilting entry, which the Google mapping has.
     */
    public static String getTypeName(int type) {
        String typeName;
        switch (type) {
            case ActivityIdentificationData.VEHICLE:
                typeName = "vehicle";
                break;
            case ActivityIdentificationData.BIKE:
                typeName = "bicycle";
                break;
            case ActivityIdentificationData.FOOT:
                typeName = "walking/running";
                break;
            case ActivityIdentificationData.WALKING:
                typeName = "walking";
                break;
            case ActivityIdentificationData.RUNNING:
                typeName = "running";
                break;
            case ActivityIdentificationData.STILL:
                typeName = "still";
                break;
            default:
                typeName = "unknown";
        }
        return typeName;
    }

}
