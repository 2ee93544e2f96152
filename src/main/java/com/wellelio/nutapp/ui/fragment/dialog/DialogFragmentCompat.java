package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. Subclasses take their context, for example to find a listener in
 * the host activity, in onAttachToContext.
 */
public class DialogFragmentCompat extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Called once each time the fragment is attached to its host.
     */
    protected void onAttachToContext(Context context) {
    }
}
