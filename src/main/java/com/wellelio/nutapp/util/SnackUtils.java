/*
 * Shows Material Snackbar messages on a given view in one fixed error style: black text on a light
 * background with a coloured action button. Each public showError overload ends in showCustom,
 * either with text and duration given directly, with a default duration of 15000 ms, or with
 * string resource ids resolved through the view's context.
 */
package com.wellelio.nutapp.util;

import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackUtils {

    /**
     * A positive duration is taken as milliseconds and set on an indefinite Snackbar. Zero or
     * negative values pass straight through as Snackbar's own constants (LENGTH_LONG 0,
     * LENGTH_SHORT -1, LENGTH_INDEFINITE -2).
     */
    private static void showCustom(View anchorView,
                                   String msg, int msgCol,
                                   int duration,
                                   int bgCol, String action, int actionCol,
                                   View.OnClickListener onClickListener) {
        Snackbar snackbar = duration > 0 ?
                Snackbar.make(anchorView, msg, Snackbar.LENGTH_INDEFINITE).setDuration(duration)
                : Snackbar.make(anchorView, msg, duration);
        snackbar.setTextColor(msgCol)
                .setBackgroundTint(bgCol)
                .setAction(action, onClickListener)
                .setActionTextColor(actionCol)
                .show();
    }

    public static void showError(View anchorView, String msg, String action, int duration,
                                 View.OnClickListener onClickListener) {
        // The colours are ARGB literals: the background is opaque and the action text has alpha
        // 0xCC.
        showCustom(anchorView,
                msg, Color.BLACK,
                duration,
                0xFFFFE7CF, action, 0xCCF98913,
                onClickListener);
    }

    public static void showError(View anchorView, String msg, String action,
                                 View.OnClickListener onClickListener) {
        // With 15000 ms the message stays up for 15 seconds unless it is dismissed or replaced.
        showError(anchorView, msg, action, 15000, onClickListener);
    }

    public static void showError(View anchorView, int msgId, int actionId,
                                 View.OnClickListener onClickListener) {
        // A missing view or context returns silently without showing anything, so the resource ids
        // are resolved only when there is a view to host the Snackbar.
        if (anchorView == null || anchorView.getContext() == null) {
            return;
        }
        String msg = anchorView.getContext().getString(msgId);
        String actionDesc = anchorView.getContext().getString(actionId);
        showError(anchorView, msg, actionDesc, 15000, onClickListener);
    }
}
