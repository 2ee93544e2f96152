/*
 * Chooses which map fragment the app shows. A map source saved on the user wins; otherwise foreign
 * users get Google Maps, Huawei phones get the Huawei map, and everyone else gets Mapbox. Google
 * is only returned when both packages checked by checkGoogleService are installed; if not, a
 * caution toast is shown and null is returned, so callers must handle a null fragment.
 */
package com.wellelio.nutapp.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.ui.fragment.map.GoogleFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.ToastUtils;

public class MapFragmentFactory {


    /**
     * 是否为华为手机
     */
    private static boolean isHuawei() {
        return GeneralUtil.isPhoneBrand("HUAWEI");
    }

    /**
     * 根据用户配置决定创建哪一种地图
     */
    public static BaseMapFragment getMapFragment(Context ctx) {
        // With no user, or a map source matching none of the four constants, selection falls
        // through to the foreign-user and phone-brand checks.
        User user = MyUserManager.getInstance().getUser();

        // 1:高德 2:谷歌 3:Mapbox 4:华为
        if (user != null && user.mapSource == User.MAP_SOURCE_AMAP) {
            return new AMapFragment();
        } else if (user != null && user.mapSource == User.MAP_SOURCE_MAPBOX) {
            return new MapBoxFragment();
        } else if (user != null && user.mapSource == User.MAP_SOURCE_HWMAP) {
            return new HWMapFragment();
        } else if (user != null && user.mapSource == User.MAP_SOURCE_GOOGLE) {
            if (checkGoogleService(ctx)) {
                return new GoogleFragment();
            } else {
                ToastUtils.showCaution(ctx, R.string.dmsg_miss_gms);
                return null;
            }
        } else if (MyUserManager.getInstance().isForeignUser()) {
            if (checkGoogleService(ctx)) {
                return new GoogleFragment();
            } else {
                ToastUtils.showCaution(ctx, R.string.dmsg_miss_gms);
                return null;
            }

        } else if (isHuawei()) {
            return new HWMapFragment();
        } else {
            return new MapBoxFragment();
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that is reported as false.
     */
    private static boolean checkGoogleService(Context ctx) {
        ApplicationInfo gmsInfo = null;
        ApplicationInfo gsfInfo = null;
        try {
            gmsInfo = ctx.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            gsfInfo = ctx.getPackageManager().getApplicationInfo("com.google.android.gsf", 0);
            if (gmsInfo != null & gsfInfo != null) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
