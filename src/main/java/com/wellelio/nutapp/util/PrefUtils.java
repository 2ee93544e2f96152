/*
 * Static helpers that keep app settings and small pieces of state in Android SharedPreferences.
 * Most getters and setters are thin wrappers over the typed saveXxxValue/getXxxValue methods, and
 * all of those open the private "nut_tracker" file through getPreferences. Language and country go
 * to a second file through getStaticPreferences. Some values are stored as JSON text and parsed on
 * read (MQTT info, per-device found times), member locations get one key per device, and widget
 * ids are kept as a bracketed comma list. Writes use apply(), so a getter called right after a
 * setter already sees the new value in memory.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Cannot be instantiated, because the constructor is private; every member is static and takes a
 * Context, and only its application context is used to open the files.
 */
public class PrefUtils {
    /**
     * Name of the second preferences file, opened only by getStaticPreferences and kept apart from
     * the main "nut_tracker" file.
     */
    private static final String PREFERENCES_STATIC_CONFIG = "preference_static_config";

    private static final String KEY_PRIVACY_AUTHORIZED = "privacy_authorized";
    private static final String KEY_APP_LANGUAGE = "key_app_language";
    private static final String KEY_APP_COUNTRY = "key_app_country";

    private static final String KEY_PRODUCT_VERSION = "product_version";
    private static final String KEY_GOOGLE_PUSH_SWITCH = "google_push_switch";
    private static final String KEY_USER_DENIED_LOCATION = "user_denied_location_permission";
    private static final String KEY_USER_LATEST_WIFI_NAME = "user_latest_wifi_name";
    private static final String KEY_MQTT_DATA = "mqtt_token_data";
    private static final String KEY_IS_SHOW_DFU_MODE = "device_is_show_dfu";
    /**
     * One key holds a JSON object that maps each device code to its last found time, rather than
     * one key per device.
     */
    private static final String KEY_LATEST_FOUND_TIME = "device_latest_found_time";

    private static final String KEY_HOME_TIPS_FEATURE = "home_tips_feature";
    private static final String KEY_HOME_TIPS_NOTIFICATION = "home_tips_notification";
    private static final String KEY_HOME_TIPS_VERSION = "home_tips_version";

    private static final String KEY_IS_SHOW_ENABLE_MEMBER = "member_is_show_enable";

    private static final String KEY_USER_RATING_FIND = "user_rating_find";
    private static final String KEY_USER_RATING_CANCEL = "user_rating_cancel";
    private static final String KEY_USER_RATING_POP_TIME = "user_rating_pop_time";

    /**
     * The device code is appended to this prefix, so each device gets its own key: device code
     * "A1" gives "member_latest_locationA1".
     */
    private static final String KEY_MEMBER_LOCATION = "member_latest_location";

    private static final String KEY_DEVICE_APPWIDGET_ID_LIST = "device_appwidget_id_list";

    private PrefUtils() {

    }

    public static void saveProductVersion(Context context, int productVersion) {
        PrefUtils.saveIntValue(context, KEY_PRODUCT_VERSION, productVersion);
    }

    public static int getProductVersion(Context context) {
        // Returns 0 when no version has ever been saved.
        return PrefUtils.getIntValue(context, KEY_PRODUCT_VERSION, 0);
    }

    public static void saveGooglePushStatus(Context context, boolean isOn) {
        PrefUtils.saveBooleanValue(context, KEY_GOOGLE_PUSH_SWITCH, isOn);
    }

    public static boolean getGooglePushStatus(Context context) {
        return PrefUtils.getBooleanValue(context, KEY_GOOGLE_PUSH_SWITCH, false);
    }

    public static void saveUserDeniedLocation(Context context, boolean isDenied) {
        PrefUtils.saveBooleanValue(context, KEY_USER_DENIED_LOCATION, isDenied);
    }

    public static boolean getUserDeniedLocation(Context context) {
        return PrefUtils.getBooleanValue(context, KEY_USER_DENIED_LOCATION, false);
    }

    public static void saveUserLatestWiFiName(Context context, String wiFiName) {
        PrefUtils.saveStringValue(context, KEY_USER_LATEST_WIFI_NAME, wiFiName);
    }

    public static String getUserLatestWiFiName(Context context) {
        return PrefUtils.getStringValue(context, KEY_USER_LATEST_WIFI_NAME, "");
    }

    /**
     * 返回值：当前版本内的累计次数
     */
    public static int saveUserRatingFind(Context context, int version) {
        // Each version has its own counter key, so the count restarts for a new version: version
        // 12 uses "user_rating_find_v12", and its first call reads 0, stores 1 and returns 1.
        String key = KEY_USER_RATING_FIND + "_v" + version;
        int newCount = PrefUtils.getIntValue(context, key, 0) + 1;
        PrefUtils.saveIntValue(context, key, newCount);
        return newCount;
    }

    /**
     * 返回值是：当前一共取消了多少次
     */
    public static int saveUserRatingCancel(Context context) {
        // Unlike the find counter, the cancel count sits under one global key and is never reset
        // per version.
        int newCount = PrefUtils.getIntValue(context, KEY_USER_RATING_CANCEL, 0) + 1;
        PrefUtils.saveIntValue(context, KEY_USER_RATING_CANCEL, newCount);
        return newCount;
    }

    public static void saveUserRatingPopTime(Context context, long timestamp) {
        PrefUtils.saveLongValue(context, KEY_USER_RATING_POP_TIME, timestamp);
    }

    public static long getUserRatingPopTime(Context context) {
        return PrefUtils.getLongValue(context, KEY_USER_RATING_POP_TIME, 0L);
    }

    /**
     * Allows the rating prompt at most once per week. A true result also stores the current time,
     * so the call itself records that the prompt was shown.
     */
    public static boolean isUserRatingShow(Context context) {
        long lastShowTime = getUserRatingPopTime(context);
        if (lastShowTime == 0L) {
            // 没有弹出过，更新时间，返回true
            saveUserRatingPopTime(context, Calendar.getInstance().getTimeInMillis());
            return true;
        }
        long now = Calendar.getInstance().getTimeInMillis();
        long interval = now - lastShowTime;
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week, which still fits in int before it is
        // compared with the long. Last shown 8 days ago gives an interval of 691,200,000 and
        // returns true; 6 days ago returns false.
        if (interval > (7 * 24 * 3600 * 1000)) {
            // 如果大于一个星期，更新时间，返回true
            saveUserRatingPopTime(context, Calendar.getInstance().getTimeInMillis());
            return true;
        }
        return false;
    }

    public static void saveMQTTInfo(Context context, String data) {
        PrefUtils.saveStringValue(context, KEY_MQTT_DATA, data);
    }

    public static String getMQTTInfo(Context context) {
        return PrefUtils.getStringValue(context, KEY_MQTT_DATA, "");
    }

    /**
     * Returns true when nothing is stored, when the stored text is not valid JSON, or when it has
     * no boolean "clean" field, because getBoolean throws JSONException in that last case and it
     * is caught here.
     */
    public static boolean getMQTTClean(Context context) {
        try {
            String data = getMQTTInfo(context);
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                return jsonObject.getBoolean("clean");
            }
        } catch (JSONException e) {
            Timber.e(e, "getMQTTCleanSession");
        }
        return true;
    }

    /**
     * Returns the stored token only while the stored "expire_time" minus
     * CalendarUtils.getTimestamp() is more than 24 * 3600 = 86,400. Otherwise it returns an empty
     * string.
     */
    public static String getMQTTToken(Context context) {
        try {
            String data = getMQTTInfo(context);
            // An empty or never-saved value makes the JSONObject constructor throw, which ends in
            // the empty-string result; a missing "expire_time" or "token" field does the same.
            JSONObject jsonObject = new JSONObject(data);
            long expireAt = jsonObject.getLong("expire_time");
            long now = CalendarUtils.getTimestamp();
            long leftTime = expireAt - now;
            if (leftTime > 24 * 3600L) {
                // 有效期还剩1天以上，直接判断是有效的
                return jsonObject.getString("token");
            }
        } catch (JSONException e) {
            Timber.e(e, "getMQTTToken");
        }
        return "";
    }

    public static boolean isShowDfuDialog(Context context) {
        // Defaults to true, so the dialog counts as wanted until false is stored through
        // setShowDfuDialog.
        return PrefUtils.getBooleanValue(context, KEY_IS_SHOW_DFU_MODE, true);
    }

    public static void setShowDfuDialog(Context context, boolean isShow) {
        PrefUtils.saveBooleanValue(context, KEY_IS_SHOW_DFU_MODE, isShow);
    }

    /**
     * Reads, changes and writes back the shared JSON map: other devices' entries are kept and only
     * this device's entry is added or replaced.
     */
    public static void saveDeviceLatestFoundTime(Context context, String deviceCode, long time) {
        try {
            String data = PrefUtils.getStringValue(context, KEY_LATEST_FOUND_TIME, "");
            // If the stored text cannot be parsed, the exception skips the save and the existing
            // value stays unchanged.
            JSONObject jsonObject = TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data);
            jsonObject.put(deviceCode, time);
            PrefUtils.saveStringValue(context, KEY_LATEST_FOUND_TIME, jsonObject.toString());
        } catch (JSONException e) {
            Timber.e(e, "saveDeviceLatestFoundTime");
        }
    }

    public static long getDeviceLatestFoundTime(Context context, String deviceCode) {
        try {
            String data = PrefUtils.getStringValue(context, KEY_LATEST_FOUND_TIME, "");
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                // optLong gives 0 for a device with no entry, the same value returned when nothing
                // is stored or parsing fails.
                return jsonObject.optLong(deviceCode);
            }
        } catch (JSONException e) {
            Timber.e(e, "getDeviceLatestFoundTime");
        }
        return 0;
    }

    /**
     * Stores true under the prefix plus the version, so version "3" gives key
     * "home_tips_feature3". An empty version stores nothing.
     */
    public static void saveShowedTipsFeature(Context context, String version) {
        if (TextUtils.isEmpty(version)) {
            return;
        }
        String key = KEY_HOME_TIPS_FEATURE + version;
        saveBooleanValue(context, key, true);
    }

    /**
     * Returns the flag saved for this version, or false if it was never saved; an empty version
     * returns true without reading anything.
     */
    public static boolean isShowTipsFeature(Context context, String version) {
        if (TextUtils.isEmpty(version)) {
            return true;
        }
        String key = KEY_HOME_TIPS_FEATURE + version;
        return getBooleanValue(context, key, false);
    }

    /**
     * Same pattern as the feature tip, under the notification prefix.
     */
    public static void saveShowedTipsNotification(Context context, String version) {
        if (TextUtils.isEmpty(version)) {
            return;
        }
        String key = KEY_HOME_TIPS_NOTIFICATION + version;
        saveBooleanValue(context, key, true);
    }

    /**
     * Same pattern as isShowTipsFeature: an empty version returns true, otherwise the saved flag
     * or false.
     */
    public static boolean isShowTipsNotification(Context context, String version) {
        if (TextUtils.isEmpty(version)) {
            return true;
        }
        String key = KEY_HOME_TIPS_NOTIFICATION + version;
        return getBooleanValue(context, key, false);
    }

    public static void saveShowedEnableMember(Context context, boolean isShow) {
        saveBooleanValue(context, KEY_IS_SHOW_ENABLE_MEMBER, isShow);
    }

    public static boolean isShowedEnableMember(Context context) {
        return getBooleanValue(context, KEY_IS_SHOW_ENABLE_MEMBER, false);
    }

    /**
     * Stores the JSON text unchanged, one key per device. An empty string is ignored, so this
     * cannot clear a saved location.
     */
    public static void saveMemberLocation(Context context, String deviceCode, String locationJsonString) {
        if (TextUtils.isEmpty(locationJsonString)) {
            return;
        }
        String key = KEY_MEMBER_LOCATION + deviceCode;
        saveStringValue(context, key, locationJsonString);
    }

    public static MemberLocation getMemberLocation(Context context, String deviceCode) {
        String key = KEY_MEMBER_LOCATION + deviceCode;
        String locationJsonString = getStringValue(context, key, "");
        if (!TextUtils.isEmpty(locationJsonString)) {
            MemberLocation memberLocation = GsonHelper.getClassFromJsonString(locationJsonString, MemberLocation.class);
            // A parsed location with createTime 0 gets the current timestamp only on the returned
            // object. The stored JSON is not changed, so each read of that entry stamps a new
            // time.
            if (memberLocation != null && memberLocation.createTime == 0) {
                memberLocation.createTime = CalendarUtils.getTimestamp();
            }
            return memberLocation;
        }
        // null when nothing is stored for this device.
        return null;
    }

    /**
     * An empty string is ignored, so the stored list cannot be cleared through this method.
     */
    public static void saveDeviceAppWidgetIds(Context context, String appWidgetIds) {
        if (TextUtils.isEmpty(appWidgetIds)) {
            return;
        }
        PrefUtils.saveStringValue(context, KEY_DEVICE_APPWIDGET_ID_LIST, appWidgetIds);
    }

    /**
     * Returns an empty array when nothing is stored; otherwise it parses the bracketed list, such
     * as the one written by removeDeviceAppWidgetIds.
     */
    public static int[] getDeviceAppWidgetIds(Context context) {
        // 数据样例：[81,82,83,84,85,86,87,88]
        String data = PrefUtils.getStringValue(context, KEY_DEVICE_APPWIDGET_ID_LIST, "");
        if (TextUtils.isEmpty(data)) {
            return new int[0];
        } else {
            return fromString(data);
        }
    }

    /**
     * The stored list, which may hold another provider's ids too, without the given ids.
     */
    public static void removeDeviceAppWidgetIds(Context context, int[] appWidgetIds) {
        List<Integer> remainingIds = new ArrayList<>();
        // Copies the ids into an ArrayList so they can be removed by value.
        for (int id : getDeviceAppWidgetIds(context)) {
            remainingIds.add(id);
        }
        for (int id : appWidgetIds) {
            // Integer.valueOf makes this call remove(Object), which matches by value, instead of
            // remove(int), which removes by index. Only the first equal entry goes, so an id
            // stored twice needs two removals.
            remainingIds.remove(Integer.valueOf(id));
        }
        // ArrayList.toString writes "[81, 83]" with spaces, which fromString trims away. Removing
        // {82} from [81,82,83] stores "[81, 83]".
        saveDeviceAppWidgetIds(context, remainingIds.toString());
    }

    private static int[] fromString(String data) {
        // 数据样例：81,82,83,84,85
        String[] strings = data.replace("[", "").replace("]", "").split(",");

        // The array has one slot per split piece, so an empty or non-numeric piece leaves a 0 in
        // its slot instead of shrinking the result.
        int[] array = new int[strings.length];
        for (int i = 0; i < array.length; i++) {
            String string = strings[i];
            if (TextUtils.isEmpty(string)) {
                continue;
            }
            try {
                array[i] = Integer.parseInt(string.trim());
            } catch (NumberFormatException e) {
                // 非数字项保持为0
            }
        }
        return array;
    }


    public static SharedPreferences getPreferences(Context context) {
        // Using the application context keeps the lookup free of any Activity, and MODE_PRIVATE
        // limits the file to this app.
        return context.getApplicationContext().getSharedPreferences(
                "nut_tracker",
                Context.MODE_PRIVATE);
    }

    /**
     * Tells a stored value apart from a missing one, which the typed getters cannot do because
     * they return the default for both.
     */
    public static boolean hasKey(Context context, String key) {
        SharedPreferences sp = getPreferences(context);
        return sp.contains(key);
    }

    public static void saveIntValue(Context context, String key, int value) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background
        // without reporting failure; the other setters here work the same way.
        editor.apply();
    }

    public static int getIntValue(Context context, String key, int defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getInt(key, defaultValue);
    }

    public static void saveBooleanValue(Context context, String key, boolean value) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getBoolean(key, defaultValue);
    }

    public static void saveStringValue(Context context, String key, String value) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringValue(Context context, String key, String defaultStrValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getString(key, defaultStrValue);
    }

    public static void saveLongValue(Context context, String key, long value) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLongValue(Context context, String key, long defaultLongValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getLong(key, defaultLongValue);
    }

    private static SharedPreferences getStaticPreferences(Context context) {
        // Unlike getPreferences, a null context is rejected with IllegalArgumentException instead
        // of a NullPointerException from the call on it.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return context.getApplicationContext().getSharedPreferences(
                PREFERENCES_STATIC_CONFIG,
                Context.MODE_PRIVATE);
    }

    public static void saveStaticBooleanValue(Context context, String key, boolean value) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getStaticBooleanValue(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getBoolean(key, defaultValue);
    }

    public static void saveStaticStringValue(Context context, String key, String value) {
        SharedPreferences sp = getStaticPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStaticStringValue(Context context, String key, String defaultStrValue) {
        SharedPreferences sp = getStaticPreferences(context);
        return sp.getString(key, defaultStrValue);
    }

    public static boolean isPrivacyAuthorized(Context context) {
        return getStaticBooleanValue(context, KEY_PRIVACY_AUTHORIZED, false);
    }

    public static void setPrivacyAuthorized(Context context, boolean isAuthorized) {
        saveStaticBooleanValue(context, KEY_PRIVACY_AUTHORIZED, isAuthorized);
    }

    public static void saveAppLanguage(Context context, String language) {
        saveStaticStringValue(context, KEY_APP_LANGUAGE, language);
    }

    public static String getAppLanguage(Context context) {
        // An empty string means no language has been saved.
        return getStaticStringValue(context, KEY_APP_LANGUAGE, "");
    }

    public static void saveAppCountry(Context context, String country) {
        saveStaticStringValue(context, KEY_APP_COUNTRY, country);
    }

    public static String getAppCountry(Context context) {
        // An empty string means no country has been saved.
        return getStaticStringValue(context, KEY_APP_COUNTRY, "");
    }
}
