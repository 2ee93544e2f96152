/*
 * Tracks which one-time guide screens have been shown, storing one boolean per key in a private
 * preferences file; a key that was never saved counts as not yet shown.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class GuidePrefUtils {
    private static final String PREFERENCES_NAME = "guide_preference_name";
    public static final String KEY_GUIDE_SETTING_PANEL_ANCHORED = "guide_setting_panel_anchored";
    public static final String KEY_GUIDE_ALERT_MODE_TIPS = "guide_alert_mode_tips";
    public static final String KEY_GUIDE_SILENT_REGION_TIPS = "guide_silent_region_tips";

    /**
     * Returns true only on the first call for a key and saves false at once, so the next call
     * returns false; apply writes to disk asynchronously, but later reads in the same process
     * already see the new value.
     */
    public static boolean isShowGuideWithAutoSave(Context context, String key) {
        final boolean isFirst = getBooleanValue(context, key, true);
        if (isFirst) {
            saveBooleanValue(context, key, false);
        }
        return isFirst;
    }
    public static boolean isShowGuide(Context context, String key) {
        return getBooleanValue(context, key, true);
    }

    public static void setShownGuide(Context context, String key) {
        saveBooleanValue(context, key, false);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void saveBooleanValue(Context context, String key, boolean value) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static boolean getBooleanValue(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }
}
