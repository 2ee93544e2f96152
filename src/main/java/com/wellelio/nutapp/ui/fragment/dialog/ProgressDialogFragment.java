package com.wellelio.nutapp.ui.fragment.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The loading spinner with a message, for a longer task; whether the user may cancel it is given.
 */
public class ProgressDialogFragment extends LoadingDialogFragment {
    public static final String TAG = "progressDialog";

    public static void show(FragmentActivity activity, String message, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        fragment.setCancelable(cancelable);
        show(activity, fragment, TAG);
    }

    public static void hide(FragmentActivity activity) {
        hide(activity, TAG);
    }
}
