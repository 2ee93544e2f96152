package com.wellelio.nutapp;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.util.UIUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picture loader for this APP.
 *
 */
public class MyImageLoader {

    private MyImageLoader() {
    }

    /**
     * Load picture.
     *
     * @param iv                   {{@link ImageView}} on which the picture will be showed on.
     * @param pathOrURL            Path of the picture or a http/https URL.
     * @param defaultImgResourceId {{@link R.drawable}} The id of a local resource.
     */
    public static void loadPic(ImageView iv, String pathOrURL, int defaultImgResourceId) {
        // With a zero fallback resource nothing is done, and the view keeps whatever it already
        // showed.
        if (iv != null && defaultImgResourceId != 0) {
            if (TextUtils.isEmpty(pathOrURL)) {
                iv.setImageResource(defaultImgResourceId);
            } else {
                //Anything without a scheme is treated as a local file path.
                if (!pathOrURL.contains("://")) {
                    pathOrURL = "file://" + pathOrURL;
                }
                Picasso.get()
                        .load(pathOrURL)
                        .placeholder(defaultImgResourceId)
                        .error(defaultImgResourceId)
                        .into(iv);
            }
        }
    }

    /**
     * Load picture.
     *
     * @param iv                   {{@link ImageView}} on which the picture will be showed on.
     * @param pathOrURL            Path of the picture or a http/https URL.
     * @param defaultImgResourceId {{@link R.drawable}} The id of a local resource.
     * @param maxSizeInDp          The max size of the ImageView in dp.
     */
    public static void loadPic(ImageView iv, String pathOrURL, int defaultImgResourceId, int maxSizeInDp) {
        if (iv != null && defaultImgResourceId != 0) {
            if (TextUtils.isEmpty(pathOrURL)) {
                iv.setImageResource(defaultImgResourceId);
            } else {
                //Anything without a scheme is treated as a local file path.
                if (!pathOrURL.contains("://")) {
                    pathOrURL = "file://" + pathOrURL;
                }

                // Picasso resizes in pixels. For example, 80 dp at density 2.0 gives 160 px.
                // centerCrop needs this resize before it can run.
                int size = (int) UIUtils.dp2px(maxSizeInDp);
                Picasso.get()
                        .load(pathOrURL)
                        .placeholder(defaultImgResourceId)
                        .error(defaultImgResourceId)
                        .resize(size, size)
                        .centerCrop()
                        .into(iv);
            }
        }
    }

    /**
     * Load picture on the user avatar ImageView.
     *
     * @param iv        {{@link ImageView}} on which the picture will be showed on.
     * @param pathOrURL Path of the picture or a http/https URL.
     */
    public static void loadUserAvatar(ImageView iv, String pathOrURL) {
        // 80 is in dp and is converted to pixels in loadPic.
        int size = 80; //dp
        loadPic(iv, pathOrURL, R.drawable.img_default_portrait, size);
    }

    /**
     * Load picture on the Nut avatar ImageView.
     *
     * @param nutInfoImg {{@link ImageView}} on which the picture will be showed on.
     * @param nut
     */
    public static void loadNutAvatar(ImageView nutInfoImg, Nut nut) {
        if (nutInfoImg != null && nut != null) {
            // Sets the default picture at once, so a reused view never keeps an old avatar while
            // loading or when there is no picUrl.
            nutInfoImg.setImageResource(nut.defaultAvatarResId());
            if (!TextUtils.isEmpty(nut.picUrl)) {
                int size = 125; //dp
                // The same default serves as placeholder and error image.
                loadPic(nutInfoImg, nut.picUrl, nut.defaultAvatarResId(), size);
            }

        }
    }

    /**
     * Load picture on the ImageView of a member.
     *
     * @param memberAvatarView The {{@link ImageView}} on which the picture will be showed.
     * @param m
     */
    public static void loadMemberAvatar(ImageView memberAvatarView, Member m) {
        if (memberAvatarView != null && m != null) {
            // Resets a reused view before the member's own picture loads.
            memberAvatarView.setImageResource(R.drawable.img_default_head);
            if (!TextUtils.isEmpty(m.userAvatar)) {
                int size = 125; //dp
                loadPic(memberAvatarView, m.userAvatar, R.drawable.img_default_head, size);
            }
        }
    }

    /**
     * Load picture for the avatar of a specified Nut.
     *
     * @param context {{@link Context}} Where this method is called from.
     * @param nut     The specified Nut.
     * @param target  The target to which the Bitmap will be loaded from a URL or local resource id.
     */
    public static void getNutAvatar(Context context, Nut nut, Target target) {
        // Picasso keeps only a weak reference to a Target. The caller must hold the target, or the
        // bitmap may never arrive.
        if (context != null && target != null && nut != null) {
            if (TextUtils.isEmpty(nut.picUrl)) {
                Picasso.get()
                        .load(nut.defaultAvatarResId())
                        .into(target);
            } else {
                Picasso.get()
                        .load(nut.picUrl.contains("://") ? nut.picUrl : "file://" + nut.picUrl)
                        .into(target);
            }
        }
    }

    /**
     * Load picture from URL.
     *
     * @param context                    {{@link Context}} Where this method is called from.
     * @param url                        Path of the picture or a http/https URL.
     * @param defaultImageDrawableResRes {{@link R.drawable}} The ID of default picture.
     * @param target                     The target to which the picture will be loaded from a URL or local resource id.
     */
    public static void getPictureFromUrl(Context context, String url, int defaultImageDrawableResRes, Target target) {
        if (target == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            try {
                // Picasso rejects a zero resource id with IllegalArgumentException. The catch
                // turns that into a printed stack trace and no load.
                Picasso.get().load(defaultImageDrawableResRes).into(target);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Picasso.get().load(url).into(target);
        }
    }
}
