package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

/**
 * Dialog at the bottom of the screen, as wide as the screen, with a list of choices. Subclasses
 * supply the content view in onCreateView and report the chosen type to mBottomListTypeListener.
 */
public abstract class BottomListDialog extends BaseDialogFragment {
    public static final String TAG = "bottomListDialog";

    protected BottomListTypeListener mBottomListTypeListener;
    protected BottomListDismissListener mBottomListDismissListener;

    public BottomListDialog setOnTypeSelectedListener(BottomListTypeListener listener) {
        mBottomListTypeListener = listener;
        return this;
    }

    /**
     * Subclasses that report their dismissal call it from onDismiss.
     */
    public BottomListDialog setOnDismissListener(BottomListDismissListener listener) {
        mBottomListDismissListener = listener;
        return this;
    }

    /**
     * Like BaseDialogFragment.show, the dialog is added with commitAllowingStateLoss, so it does
     * not throw after the activity has saved its state.
     */
    public void show(FragmentManager manager) {
        manager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface BottomListTypeListener {
        /**
         * type is one of the subclass's TYPE_ keys; argument carries its result, or is null.
         */
        void onTypeResult(String type, Bundle argument);
    }

    public interface BottomListDismissListener {
        void onDismiss();
    }
}
