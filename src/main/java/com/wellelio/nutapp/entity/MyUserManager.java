/*
 * Process-wide holder of the current User, cached in memory and loaded from and written through to
 * UserDataHelper. setUser normalizes and saves each change, and the update helpers modify the
 * cached user and then call it. The query methods read through getUser and answer from its flags,
 * position, Wi-Fi list and silence periods. isInSilenceTime checks the current clock against
 * repeating weekly periods stored as seconds of the day and weekday bits.
 */
package com.wellelio.nutapp.entity;

import android.content.Context;
import android.text.TextUtils;

import cn.bingerz.android.geopoint.GeoPoint;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.provider.UserDataHelper;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.Calendar;
import java.util.List;

public class MyUserManager {
    private MyUserManager() {

    }

    private volatile User mUser;

    private static MyUserManager sInstance;

    /**
     * Lazily created under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized MyUserManager getInstance() {
        if(sInstance == null) sInstance = new MyUserManager();
        return sInstance;
    }

    /**
     * Loads from storage only while nothing is cached. It can still return null when no user is
     * stored, and every caller checks for that.
     */
    public synchronized User getUser() {
        if(mUser == null)
            mUser = UserDataHelper.getInstance().queryUserInfo();
        return mUser;
    }

    public synchronized void setUser(User user) {
        // Normalize the alarm time to the supported range
        if(user.alarmTime == 0 || user.alarmTime == 2)
            user.alarmTime = 3;

        if(user.alarmTime > 30)
            user.alarmTime = 30;

        if(!user.isValidRegion()) {
            user.setDefaultSafeRegion();
        }

        // delayAlarm always comes from the stored record when one exists, overriding whatever the
        // caller set.
        User tempUser = UserDataHelper.getInstance().queryUserInfo();
        if(tempUser != null)
            user.delayAlarm = tempUser.delayAlarm;

        mUser = user;
        UserDataHelper.getInstance().updateOrInsertUserInfo(user);
    }

    public synchronized void updateUser(User user) {
        // The timestamp is narrowed to int before being saved.
        user.updateTime = (int) CalendarUtils.getTimestamp();
        setUser(user);
    }

    public boolean isJustRegister() {
        User user = getUser();
        // True only while fewer than 60*2 = 120 timestamp units have passed since createTime.
        return user != null && (CalendarUtils.getTimestamp() - user.createTime < 60*2);
    }

    //更新user中的latestPosition
    public void updateLocation(long createTime, double latitude, double longitude) {
        User user = getUser();
        if(user != null) {
            user.latestPosition = new Position(createTime, latitude, longitude);
            setUser(user);
        }
    }

    // Without a known position, fall back to the country code of the user
    public boolean isForeignUser() {
        double latitude = 0;
        double longitude = 0;
        User user = getUser();
        if(user != null && user.latestPosition != null) {
            latitude = user.latestPosition.latitude;
            longitude = user.latestPosition.longitude;
        }
        // Both coordinates at exactly 0 are treated as no position. The fallback counts a missing
        // user, an empty country or country "86" as not foreign.
        if(latitude == 0 && longitude == 0) {
            return !(user == null || TextUtils.isEmpty(user.getCountry()) || user.getCountry().equals("86"));
        } else {
            return !GeoPoint.insideChina(latitude,longitude);
        }
    }

    public boolean isTestUser() {
        User user = getUser();
        return user != null && Config.TEST_USER_NAME.equals(user.name);
    }

    public boolean isLogin() {
        User user = getUser();
        return user != null && !TextUtils.isEmpty(user.uuid);
    }

    public void clearUser() {
        mUser = null;
        UserDataHelper.getInstance().deleteUser();
    }

    public boolean isSmartAlertOpen() {
        User user = getUser();
        return user != null && user.smartAlertOpen == 1;
    }

    public boolean isPhoneAlertSoundOpen() {
        User user = getUser();
        // Sound and vibration default to on when there is no user, while the other flags default
        // to off.
        return user == null || user.phoneAlertSoundOpen == 1;
    }

    public boolean isPhoneAlertVibrationOpen() {
        User user = getUser();
        return user == null || user.phoneAlertVibrationOpen == 1;
    }

    public boolean isPhoneAlertSilentOpen() {
        User user = getUser();
        return user != null && user.phoneAlertOnSilentOpen == 1;
    }

    public boolean isAppPushOpen() {
        User user = getUser();
        return user != null && user.appPushOpen == 1;
    }

    public boolean isPersonalizedPushOpen() {
        User user = getUser();
        return user != null && user.personalizedPushOpen == 1;
    }

    public boolean isSupportMemberOpen() {
        User user = getUser();
        return user != null && user.supportMemberOpen == 1;
    }

    public boolean isInSafeRegion(Context context) {
        User user = getUser();
        if(user == null)
            return false;
        if(!user.isSafeRegionOpen()) {
            return false;
        }

        String currentSSID = GeneralUtil.getCurrentSSID(context);
        List<String> ssidAll = user.getWifiSSIDAll();
        // A missing or empty current SSID never matches, even if the saved list contains an empty
        // string.
        return !TextUtils.isEmpty(currentSSID) && ssidAll != null && ssidAll.contains(currentSSID);
    }

    public void setDefaultSilentPeriod(String timeZoneName) {
        User user = getUser();
        if(user != null && user.needInitDefaultSilentPeriod()) {
            user.initDefaultSilentPeriod(timeZoneName);
            setUser(user);
        }
    }

    public boolean isInSilenceTime() {
        User user = getUser();
        if(user == null)
            return false;

        if(user.silenceTime == null || user.silenceTime.silenceOpen == 0
                || user.silenceTime.silences == null || user.silenceTime.silences.isEmpty())
            return false;

        for(Silence silence : user.silenceTime.silences) {
            // Periods with no repeat entries are skipped rather than read at index 0.
            if(silence.repeatTimes.isEmpty()) {
                continue;
            }
            //目前只取Silence中的repeatTimes中的第一个值
            RepeatTime time = silence.repeatTimes.get(0);
            if(time != null && isCurrentInSilenceTime(time.repeatTime, silence.startTime, silence.endTime))
                return true;
        }
        return false;
    }

    // Times are seconds of the day; a period with endTime < startTime crosses midnight
    private boolean isCurrentInSilenceTime(int repeatTime,int startTime,int endTime){
        Calendar instance = Calendar.getInstance();
        int currentTime = instance.get(Calendar.HOUR_OF_DAY) * 60 * 60 + instance.get(Calendar.MINUTE) * 60 + instance.get(Calendar.SECOND);
        if(currentTime < 0 || startTime < 0 || endTime < 0) { // error
            return false;
        }
        // When endTime >= startTime, both ends are excluded: with 3600 to 7200, exactly 3600 is
        // outside.
        if(endTime >= startTime) {
            return isInRepeatTime(repeatTime)&& currentTime> startTime && currentTime< endTime;
        } else {
            // Example: startTime 79200 and endTime 25200. At 82800 today's bit decides, at 43200
            // the result is false, and at 10800 the next branch checks yesterday's bit.
            if(currentTime >= startTime) {
                return isInRepeatTime(repeatTime);
            } else if(currentTime > endTime) {
                return false;
            } else {
                // After midnight: the period started yesterday, so check yesterday's repeat bit
                instance.setTimeInMillis(instance.getTimeInMillis() - 24*3600*1000);
                return ((repeatTime >> getDayOfWeek(instance.get(Calendar.DAY_OF_WEEK))) & 1) == 1;
            }
        }
    }

    private boolean isInRepeatTime(int repeatTime) {
        // Bit n of repeatTime stands for a weekday index from getDayOfWeek. For example, 65 has
        // bits 0 and 6 set, which are the days mapped to 0 and 6.
        return ((repeatTime >> getCurrentDayOfWeek()) & 1) == 1;
    }

    private int getCurrentDayOfWeek() {
        return getDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    private int getDayOfWeek(int dayOfWeek) {
        // Calendar.MONDAY falls to the default branch, so the indexes run from 0 for Monday to 6
        // for Sunday.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                return 0;
        }
    }
}
