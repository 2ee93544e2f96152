/*
 * View helpers: dp to pixel conversion with the system display density, the screen height less a
 * top margin, and setting or clearing a TextView's start or end icon.
 */
package com.wellelio.nutapp.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class UIUtils {

    private UIUtils() {

    }

    public static float dp2px(float dp) {
        // Uses the system display metrics, so no context is needed; at density 2.0, 16 dp gives 32
        // px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * 屏幕高度减去顶部预留的dp高度，单位px.
     */
    public static float heightScreenTopMargin(Activity activity, int topMarginDp) {
        return activity.getResources().getDisplayMetrics().heightPixels - dp2px(topMarginDp);
    }

    /**
     * 设置文字左侧(isStart为true)或右侧的图标，resId为0时清除图标.
     */
    public static void setCompoundDrawable(TextView textView, int resId, boolean isStart) {
        Drawable drawable = resId == 0 ? null : ContextCompat.getDrawable(textView.getContext(), resId);
        if (isStart) {
            // The relative setter places start and end by layout direction and clears the other
            // three sides.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        } else {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        }
    }
}
