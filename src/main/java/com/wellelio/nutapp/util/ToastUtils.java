/*
 * Shows short, centered toasts built from a custom layout: an optional icon above a line of text.
 * The public show, showWarn and showCaution overloads each choose an icon resource: none, a
 * warning icon or a caution icon. They pass either a string or a string resource id to a pair of
 * private showCustom methods. The id variant turns the id into text and hands it to the string
 * variant, which checks the context and builds the toast. debugErr and debugApiError add a path
 * that only test users see, used for a fixed set of API error codes.
 */
package com.wellelio.nutapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.rxApi.model.ApiError;

/**
 * help user to show the exception message or comment
 */
public class ToastUtils {

    /**
     * Because && binds tighter than ||, the check reads as null context, or an Activity that is
     * finishing. Either case returns without showing anything.
     */
    private static void showCustom(Context ctx, int imgId, String strError) {
        if (ctx == null || ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            // ctx非法或ctx为当前已finish的Activity时取消弹窗
            return;
        }
        // The inflater may come back null; the method then returns quietly instead of crashing.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        @SuppressLint("InflateParams")
        View toastView = inflater.inflate(R.layout.toast_custom_view, null);
        ImageView ivImage = toastView.findViewById(R.id.iv_toast_image);
        TextView tvText = toastView.findViewById(R.id.tv_toast_text);
        // An id of 0 leaves the image view exactly as the layout defines it; only positive
        // resource ids are applied.
        if (imgId > 0) {
            ivImage.setImageResource(imgId);
        }
        tvText.setText(strError);
        Toast toast = new Toast(ctx);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Only checks for null before getString. The finishing-Activity check happens in the String
     * overload it calls next.
     */
    private static void showCustom(Context ctx, int imgId, int strErrorId) {
        if (ctx == null) {
            return;
        }
        String strError = ctx.getString(strErrorId);
        showCustom(ctx, imgId, strError);
    }

    /**
     * 显示文字Toast，无图标
     */
    public static void show(Context ctx, int strError) {
        showCustom(ctx, 0, strError);
    }

    /**
     * 显示文字Toast，无图标
     */
    public static void show(Context ctx, String strError) {
        showCustom(ctx, 0, strError);
    }

    /**
     * 显示文字Toast，带感叹号图标
     */
    public static void showWarn(Context ctx, int strWarn) {
        showCustom(ctx, R.drawable.ic_toast_update_warn, strWarn);
    }

    /**
     * 显示文字Toast，带感叹号图标
     */
    public static void showWarn(Context ctx, String strWarn) {
        showCustom(ctx, R.drawable.ic_toast_update_warn, strWarn);
    }

    /**
     * 显示文字Toast，带注意图标
     */
    public static void showCaution(Context ctx, int strCaution) {
        showCustom(ctx, R.drawable.img_list_toast_warn2, strCaution);
    }

    /**
     * 显示文字Toast，带注意图标
     */
    public static void showCaution(Context ctx, String strCaution) {
        showCustom(ctx, R.drawable.img_list_toast_warn2, strCaution);
    }

    /**
     * Shown only when MyUserManager reports a test user; the message gets a "DEBUG: " prefix.
     */
    public static void debugErr(Context ctx, String strError) {
        if (MyUserManager.getInstance().isTestUser()) {
            show(ctx, "DEBUG: " + strError);
        }
    }

    public static void debugApiError(Context ctx, String tag, ApiError apiError) {
        try {
            // Only codes 201, 500 and 302 to 306 produce a toast; every other code is ignored.
            switch (apiError.errorCode) {
                case 201:
                case 500:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                    // The part of the tag between its first and second lowercase 'v' becomes the
                    // label. For example, "/v3/login" splits into "/" and "3/login", giving
                    // "3/login:msg(500)". A tag without a 'v', a null tag or a null apiError
                    // throws inside the try, and the empty catch leaves no toast.
                    debugErr(ctx, tag.split("v")[1] + ":" + apiError.errorMsg + "(" + apiError.errorCode + ")");
                    break;
            }
        } catch (Exception e) {
        }
    }
}
