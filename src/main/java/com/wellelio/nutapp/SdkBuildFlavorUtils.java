/*
 * Gathers flavor-specific SDK hooks as static helpers with no shared state: conditional Firebase
 * setup, AMap location privacy consent, fixed feature flags and two rating prompts. The Play
 * review prompt is asynchronous. It first requests review info, then launches the review flow on
 * the given activity.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.amap.api.location.AMapLocationClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.wellelio.nutapp.ui.fragment.dialog.UserRatingBLDialog;
import com.wellelio.nutapp.util.GeneralUtil;

public class SdkBuildFlavorUtils {

    /**
     * Firebase starts only with a non-null context, the "wellelio" channel and Google Play
     * available; otherwise nothing is set up. It registers a named app from
     * R.string.firebase_app_name, not the default app, so lookups must use that name, and a second
     * call with the same name throws.
     */
    public static void initFirebaseSDK(Context mContext) {
        if (mContext != null && GeneralUtil.isUMChannel(mContext, "wellelio")) {
            if (GeneralUtil.isGooglePlayAvailable(mContext)) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setProjectId(mContext.getString(R.string.project_id))
                        .setApplicationId(mContext.getString(R.string.google_app_id))
                        .setApiKey(mContext.getString(R.string.google_api_key))
                        .build();
                FirebaseApp.initializeApp(mContext, options,
                        mContext.getString(R.string.firebase_app_name));
            }
        }
    }

    /**
     * Tells the AMap location SDK that the privacy notice was shown and contains the privacy
     * terms, then that the user agreed. Both flags are hard-coded true, whatever the user chose.
     */
    public static void aMapLocationUpdatePrivacy(Context mContext) {
        AMapLocationClient.updatePrivacyShow(mContext, true, true);
        AMapLocationClient.updatePrivacyAgree(mContext, true);
    }

    /**
     * Fixed flag that returns true on every call, so update checks stay enabled in this flavor.
     */
    public static boolean enableCheckNewVersion() {
        return true;
    }

    /**
     * Fixed flag, true on every call.
     */
    public static boolean showReviewAppInAboutUs() {
        return true;
    }

    /**
     * Shows the rating dialog with a no-op dismiss listener, so closing it triggers nothing
     * further.
     */
    public static void showUserRatingDialog(FragmentManager mFragManager) {
        UserRatingBLDialog.newInstance()
                .setOnDismissListener(() -> { })
                .show(mFragManager);
    }

    /**
     * The review-info request runs first, and the flow is launched only if it succeeds. A failed
     * request is dropped silently. The flow's completion listener is empty, so nothing reacts to
     * its outcome.
     */
    public static void showGooglePlayReviewAppDialog(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful()) {
                ReviewInfo reviewInfo = requestTask.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
            }
        });
    }

}
