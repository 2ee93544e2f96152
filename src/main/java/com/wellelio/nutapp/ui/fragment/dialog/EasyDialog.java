/*
 * Builds each dialog by filling a BaseDialogFragment.Builder and handing it to a new EasyDialog
 * through the private create, so every variant shares one path. The two-button variants share
 * defaultCancelBuilder. The singleRightBtn that takes resource ids resolves its strings and then
 * calls the String version.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;

import com.wellelio.nutapp.R;

/**
 * Ready-made BaseDialogFragment layouts: a title, a message and one or two buttons. The listener
 * is called for the right-hand (positive) button.
 */
public class EasyDialog extends BaseDialogFragment {

    /**
     * The button and a cancel button.
     */
    public static EasyDialog defaultCancel(Context context, int titleRes, int msgRes, int btnRes,
                                           MyDialogInterface.OnDialogButtonClickListener listener) {
        return create(defaultCancelBuilder(context, titleRes, msgRes, btnRes, listener));
    }

    /**
     * As defaultCancel, but only the buttons close it: not the back key, nor a touch outside.
     */
    public static EasyDialog forceDefaultCancel(Context context, int titleRes, int msgRes, int btnRes,
                                                MyDialogInterface.OnDialogButtonClickListener listener) {
        // Both flags are set on the same builder that defaultCancel uses, so the two variants
        // differ only in how the dialog can be closed.
        return create(defaultCancelBuilder(context, titleRes, msgRes, btnRes, listener)
                .setCancelable(false)
                .setCancelableOutside(false));
    }

    private static Builder defaultCancelBuilder(Context context, int titleRes, int msgRes, int btnRes,
                                                MyDialogInterface.OnDialogButtonClickListener listener) {
        // The cancel button is given no listener, so only the positive button reports back.
        return new Builder(context)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(btnRes, listener)
                .setNegativeButton(R.string.dbtn_cancel, null);
    }

    public static EasyDialog singleRightBtn(Context context, int titleRes, int msgRes, int btnRes,
                                            MyDialogInterface.OnDialogButtonClickListener listener) {
        // Both ids are resolved with the given context before the dialog exists, so the texts come
        // from that context's resources.
        return singleRightBtn(context, context.getString(titleRes), context.getString(msgRes), btnRes, listener);
    }

    public static EasyDialog singleRightBtn(Context context, String title, String message, int btnRes,
                                            MyDialogInterface.OnDialogButtonClickListener listener) {
        // No negative button is set, so this dialog has a single button.
        return create(new Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnRes, listener));
    }

    private static EasyDialog create(Builder builder) {
        EasyDialog dialog = new EasyDialog();
        dialog.setBuilder(builder);
        return dialog;
    }
}
