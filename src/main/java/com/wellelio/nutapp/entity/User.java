/*
 * Holds one user's account profile and app settings, filled from JSON by Gson field names and
 * passed between Android components as a Parcelable. Two settings are kept as JSON strings inside
 * the object: safeRegionAndroid holds a serialized WifiRegion, and strSafeTime is parsed into
 * silenceTime. The safe-region helpers reparse safeRegionAndroid on each use, reset it to a
 * default open, empty region when it is empty or fails to parse, and save changes by
 * reserializing. Callers check needInitDefaultValue or needInitDefaultSilentPeriod, then call the
 * matching init method. writeToParcel and the Parcel constructor must list the fields in the same
 * order.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.GsonHelper;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public Email email;

    @SerializedName("mobile")
    public Mobile mobile;

    @SerializedName("avatar_url")
    public String avatarUrl;

    @SerializedName("weibo")
    public Weibo weibo;

    @SerializedName("wechat")
    public Wechat wechat;

    @SerializedName("qq")
    public QQ qq;

    @SerializedName("device_pw_msb")
    public String devicePwMsb;

    @SerializedName("device_pw_lsb")
    public String devicePwLsb;

    @SerializedName("login_name")
    public String loginName;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("gender")
    public int gender;

    @SerializedName("create_time")
    public int createTime;

    @SerializedName("update_time")
    public int updateTime;

    /*---------------------------------*/
    @SerializedName("mute")
    public int mute;

    @SerializedName("alarm_time")
    public int alarmTime;

    @SerializedName("safe_region_android")
    public String safeRegionAndroid;

    /**
     * Raw JSON text of the silence schedule; initDefaultValue parses it into silenceTime only
     * while silenceTime is still null.
     */
    @SerializedName("safe_time")
    public String strSafeTime;

    @SerializedName("unread_message_count")
    public int unreadMessageCount;

    @SerializedName("online")
    public int online;

    /**
     * Deprecated but still written and read in the parcel, so removing it means changing both
     * sides together.
     */
    @SerializedName("position_status")
    @Deprecated
    public int positionStatus;

    @SerializedName("last_position")
    public Position latestPosition;
    /*---------------------------------*/

    //静默时间表使用
    public SilenceTime silenceTime;

    @SerializedName("smart_alert_open")
    public int smartAlertOpen;

    @SerializedName("phone_alert_sound_open")
    public int phoneAlertSoundOpen;

    @SerializedName("phone_alert_vibration_open")
    public int phoneAlertVibrationOpen;

    @SerializedName("phone_alert_on_silent_open")
    public int phoneAlertOnSilentOpen;

    @SerializedName("app_push_open")
    public int appPushOpen;

    @SerializedName("personalized_push_open")
    public int personalizedPushOpen;
    @SerializedName("support_member_open")
    public int supportMemberOpen;

    /**
     * Holds one of the MAP_SOURCE_* codes and starts at MAP_SOURCE_DEFAULT (0) on a newly
     * constructed User.
     */
    @SerializedName("map_source")
    public int mapSource = MAP_SOURCE_DEFAULT;
    /**
     * Has no SerializedName; starts at 9 and travels through the parcel as its last int.
     */
    public int delayAlarm = 9;

    /**
     * Codes 0 through 4 stored in mapSource.
     */
    public static final int MAP_SOURCE_DEFAULT = 0;
    public static final int MAP_SOURCE_AMAP = 1;
    public static final int MAP_SOURCE_GOOGLE = 2;
    public static final int MAP_SOURCE_MAPBOX = 3;
    public static final int MAP_SOURCE_HWMAP = 4;

    /**
     * Forces the seven alert and push switches to fixed values, overwriting anything already
     * loaded: smart alert and alert-on-silent become 0, the other five become 1. The silence
     * schedule is parsed from strSafeTime only when silenceTime is null and strSafeTime is
     * present, so an existing schedule is kept.
     */
    public void initDefaultValue() {
        this.smartAlertOpen = 0;
        this.phoneAlertSoundOpen = 1;
        this.phoneAlertVibrationOpen = 1;
        this.phoneAlertOnSilentOpen = 0;
        this.appPushOpen = 1;
        this.personalizedPushOpen = 1;
        this.supportMemberOpen = 1;
        if (silenceTime == null && strSafeTime != null) {
            silenceTime = GsonHelper.getClassFromJsonString(strSafeTime, SilenceTime.class);
        }
    }

    /**
     * Reports true when any of five switch keys is absent, because optInt then yields the -1
     * fallback; for example, JSON lacking support_member_open returns true. A key stored with the
     * value -1 reads the same as a missing one. smart_alert_open and phone_alert_on_silent_open
     * are not checked. Text that is not a JSON object throws JSONException, which is swallowed, so
     * the result stays false.
     */
    public boolean needInitDefaultValue(String userInfoStr) {
        boolean needInit = false;
        try {
            JSONObject jsonObject = new JSONObject(userInfoStr);
            int localSoundSwitch = jsonObject.optInt("phone_alert_sound_open",-1);
            int localVibrationSwitch = jsonObject.optInt("phone_alert_vibration_open",-1);
            int localAppPush = jsonObject.optInt("app_push_open",-1);
            int personalized_push = jsonObject.optInt("personalized_push_open",-1);
            int supportMemberOpen = jsonObject.optInt("support_member_open",-1);
            if(localSoundSwitch == -1||localVibrationSwitch == -1||localAppPush==-1||personalized_push==-1||supportMemberOpen==-1){
                needInit =true;
            }
        } catch (JSONException e) {
            //ignore
        }
        return needInit;
    }

    /**
     * Returns an empty string, never null, when there is no Mobile or its country code is empty;
     * getPhoneNumber and getEmail follow the same rule.
     */
    public String getCountry() {
        if (mobile == null || TextUtils.isEmpty(mobile.countryCode)) {
            return "";
        }
        return mobile.countryCode;
    }

    /**
     * Creates the Mobile holder on first use so the setter works on a user loaded without one;
     * setPhoneNumber does the same.
     */
    public void setCountry(String country) {
        if (mobile == null) {
            mobile = new Mobile();
        }
        mobile.countryCode = country;
    }

    public String getPhoneNumber() {
        if (mobile == null || TextUtils.isEmpty(mobile.phoneNumber)) {
            return "";
        }
        return mobile.phoneNumber;
    }

    public void setPhoneNumber(String phone) {
        if (mobile == null) {
            mobile = new Mobile();
        }
        mobile.phoneNumber = phone;
    }

    public String getEmail() {
        if (email == null || TextUtils.isEmpty(email.email)) {
            return "";
        }
        return email.email;
    }

    /*
    //设置默认安全区域
     */
    public void setDefaultSafeRegion() {
        // Builds an open region ("1") with empty, non-null home, company and other lists and
        // stores it as JSON, discarding whatever safeRegionAndroid held before.
        WifiRegion wifiSSIDModels = new WifiRegion();
        wifiSSIDModels.open = "1";
        wifiSSIDModels.home = new ArrayList<String>();
        wifiSSIDModels.company = new ArrayList<String>();
        wifiSSIDModels.other = new ArrayList<String>();
        safeRegionAndroid = GsonHelper.getInstance().toJson(wifiSSIDModels);
    }

    /**
     * Stores the string unchecked; if it fails to parse, the next getWifiRegionFormJson call
     * replaces it with the default region.
     */
    public void setSafeRegion(String safeRegion) {
        this.safeRegionAndroid = safeRegion;
    }

    /*
            获取安全区域 对象封装
     */
    public WifiRegion getWifiRegionFormJson() {
        // Has a side effect: an empty or unparsable safeRegionAndroid is overwritten with the
        // default before parsing. The result is parsed from the stored string, so changes to it
        // are kept only once written back as JSON, as setSafeRegionOpen does.
        if (!isValidRegion()) {
            setDefaultSafeRegion();
        }
        return GsonHelper.getClassFromJsonString(safeRegionAndroid, WifiRegion.class);
    }

    /*
       检查安全区域是否有效
    */
    public boolean isValidRegion() {
        // Valid means non-empty text that GsonHelper turns into a non-null WifiRegion; any
        // exception thrown while parsing counts as invalid.
        boolean result = false;
        try {
            if (TextUtils.isEmpty(safeRegionAndroid)) {
                return false;
            }
            WifiRegion wifiSSIDModels = GsonHelper.getClassFromJsonString(safeRegionAndroid, WifiRegion.class);
            if (wifiSSIDModels != null) {
                result = true;
            }
        } catch (Exception e) {
            return false;
        }

        return result;
    }

    /*
      获取安全区域是否开启
       */
    public boolean isSafeRegionOpen() {
        // An empty or unparsable region counts as open, and this check leaves the stored string
        // unchanged. Otherwise a missing or empty open field also yields true, and only the exact
        // string "1" means open; "0" or any other text yields false.
        if (!isValidRegion()) {
            return true;
        }
        WifiRegion wifiSSIDModels = getWifiRegionFormJson();
        if (wifiSSIDModels == null || TextUtils.isEmpty(wifiSSIDModels.open)) {
            return true;
        }
        return "1".equals(wifiSSIDModels.open);
    }

    /*
       设置安全区域是否开启
        */
    public void setSafeRegionOpen(String open) {
        // Empty input is ignored. Otherwise the region is loaded, with an invalid one first reset
        // to the default so its lists end up empty, then the flag is replaced and the whole object
        // is written back as JSON.
        if (TextUtils.isEmpty(open)) {
            return;
        }
        WifiRegion wifiSSIDModels = getWifiRegionFormJson();
        if (wifiSSIDModels != null) {
            wifiSSIDModels.open = open;
            String model = GsonHelper.getInstance().toJson(wifiSSIDModels);
            this.safeRegionAndroid = model;
        }
    }

    public ArrayList<String> getSafeRegion(String type) {
        // Picks the home, company or other list by exact, case-sensitive name; an empty or unknown
        // type gives null, as can a known type whose list was absent from the stored JSON.
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        WifiRegion wifiSSIDModels = getWifiRegionFormJson();
        if (wifiSSIDModels == null) {
            return null;
        }
        if (type.equals("home")) {
            return wifiSSIDModels.home;
        } else if (type.equals("company")) {
            return wifiSSIDModels.company;
        } else if (type.equals("other")) {
            return wifiSSIDModels.other;
        } else {
            return null;
        }
    }

    public ArrayList<String> getWifiSSIDAll() {
        // Concatenates home, company and other in that order, keeping duplicates; each
        // getSafeRegion call reparses the stored JSON. With no SSIDs the result is an empty list
        // rather than null.
        ArrayList<String> mACAll = new ArrayList<String>();
        ArrayList<String> home = getSafeRegion("home");
        if (home != null && !home.isEmpty()) {
            mACAll.addAll(home);
        }
        ArrayList<String> company = getSafeRegion("company");
        if (company != null && !company.isEmpty()) {
            mACAll.addAll(company);
        }
        ArrayList<String> other = getSafeRegion("other");
        if (other != null && !other.isEmpty()) {
            mACAll.addAll(other);
        }
        return mACAll;
    }

    public boolean needInitDefaultSilentPeriod() {
        // True when there is no schedule, no list, or an empty list.
        return this.silenceTime == null || this.silenceTime.silences == null
                || this.silenceTime.silences.isEmpty();
    }

    @SuppressWarnings("SameParameterValue")
    public void initDefaultSilentPeriod(String defaultName) {
        // Replaces any existing silence list with a single period and turns silence on; a missing
        // SilenceTime is created first.
        if (this.silenceTime == null) {
            this.silenceTime = new SilenceTime();
        }
        this.silenceTime.silenceOpen = 1;
        this.silenceTime.silences = new ArrayList<>();
        Silence silence = new Silence();
        silence.name = defaultName;
        // Each call gives the period a new random UUID string.
        silence.uuid = UUID.randomUUID() + "";
        // Both values are seconds: 22*60*60 = 79200 and 7*60*60 = 25200, so the end value is
        // smaller than the start.
        silence.startTime = 22 * 60 * 60;
        silence.endTime = 7 * 60 * 60;
        silenceTime.silences.add(silence);
    }

    public boolean isThirdWechat() {
        // Counts as WeChat-linked only when a non-empty openId is present.
        return wechat != null && !TextUtils.isEmpty(wechat.openId);
    }

    public boolean isEmailUnbind() {
        // Only a null address counts as unbound; an empty string counts as bound, although
        // isEmailUnverified and isEmailVerified both return false for it.
        return email == null || email.email == null;
    }

    public boolean isEmailUnverified() {
        // This matches state 0 and isEmailVerified matches state 1; any other state makes both
        // false.
        return email != null && !TextUtils.isEmpty(email.email) && email.state == 0;
    }

    public boolean isEmailVerified() {
        return email != null && !TextUtils.isEmpty(email.email) && email.state == 1;
    }

    public boolean needUploadAvatar() {
        // True for a non-empty value not starting with "http", such as a local path like
        // /sdcard/a.jpg; http and https URLs both start with "http" and give false.
        return !TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http");
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are flagged in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields back in exactly this sequence and with the same
        // types, so adding, removing or moving a field here needs the same change there.
        // writeParcelable also records each nested object's class name so it can be recreated.
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeParcelable(this.email, flags);
        dest.writeParcelable(this.mobile, flags);
        dest.writeString(this.avatarUrl);
        dest.writeParcelable(this.weibo, flags);
        dest.writeParcelable(this.wechat, flags);
        dest.writeParcelable(this.qq, flags);
        dest.writeString(this.devicePwMsb);
        dest.writeString(this.devicePwLsb);
        dest.writeString(this.loginName);
        dest.writeString(this.accessToken);
        dest.writeInt(this.gender);
        dest.writeInt(this.createTime);
        dest.writeInt(this.updateTime);
        dest.writeInt(this.mute);
        dest.writeInt(this.alarmTime);
        dest.writeString(this.safeRegionAndroid);

        dest.writeString(this.strSafeTime);
        dest.writeInt(this.unreadMessageCount);

        dest.writeInt(this.online);
        dest.writeInt(this.positionStatus);
        dest.writeParcelable(this.latestPosition, flags);
        dest.writeParcelable(this.silenceTime, flags);

        dest.writeInt(this.smartAlertOpen);
        dest.writeInt(this.phoneAlertSoundOpen);
        dest.writeInt(this.phoneAlertVibrationOpen);
        dest.writeInt(this.phoneAlertOnSilentOpen);
        // mapSource sits between the alert switches and appPushOpen; the reader keeps the same
        // position.
        dest.writeInt(this.mapSource);
        dest.writeInt(this.appPushOpen);
        dest.writeInt(this.personalizedPushOpen);
        dest.writeInt(this.supportMemberOpen);

        dest.writeInt(this.delayAlarm);
    }

    public User() {
    }

    protected User(Parcel in) {
        this.uuid = in.readString();
        this.name = in.readString();
        this.email = in.readParcelable(Email.class.getClassLoader());
        this.mobile = in.readParcelable(Mobile.class.getClassLoader());
        this.avatarUrl = in.readString();
        this.weibo = in.readParcelable(Weibo.class.getClassLoader());
        this.wechat = in.readParcelable(Wechat.class.getClassLoader());
        this.qq = in.readParcelable(QQ.class.getClassLoader());
        this.devicePwMsb = in.readString();
        this.devicePwLsb = in.readString();
        this.loginName = in.readString();
        this.accessToken = in.readString();
        this.gender = in.readInt();
        this.createTime = in.readInt();
        this.updateTime = in.readInt();
        this.mute = in.readInt();
        this.alarmTime = in.readInt();
        this.safeRegionAndroid = in.readString();
        this.strSafeTime = in.readString();
        this.unreadMessageCount = in.readInt();
        this.online = in.readInt();
        this.positionStatus = in.readInt();
        this.latestPosition = in.readParcelable(Position.class.getClassLoader());
        this.silenceTime = in.readParcelable(SilenceTime.class.getClassLoader());
        this.smartAlertOpen = in.readInt();
        this.phoneAlertSoundOpen = in.readInt();
        this.phoneAlertVibrationOpen = in.readInt();
        this.phoneAlertOnSilentOpen = in.readInt();
        this.mapSource = in.readInt();
        this.appPushOpen = in.readInt();
        this.personalizedPushOpen = in.readInt();
        this.supportMemberOpen = in.readInt();
        this.delayAlarm = in.readInt();
    }

    /**
     * Android uses this creator to rebuild User objects and arrays when unparcelling; it delegates
     * to the Parcel constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
