/*
 * Converts a User into an immutable payload of profile settings in which every field is a string.
 * The only way to create one is createModifyUserRequestBody, which turns each value into text.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.User;

public class ModifyUserRequestBody {
    public final String full_name;
    public final String gender;
    public final String alarm_time;
    public final String safe_region_android;
    public final String safe_time;
    public final String position_status;
    public final String personalized_push_open;

    public static ModifyUserRequestBody createModifyUserRequestBody(User user) {
        // String concatenation turns each value into text; for example, an alarmTime of 30 becomes
        // "30". silenceTime goes through GsonHelper's toJson, and the null check leaves safe_time
        // null rather than passing null to toJson.
        return new ModifyUserRequestBody(
                user.name, "" + user.gender, "" + user.alarmTime, user.safeRegionAndroid,
                (user.silenceTime == null)? null: GsonHelper.getInstance().toJson(user.silenceTime),
                "" + user.positionStatus, "" + user.personalizedPushOpen);
    }

    private ModifyUserRequestBody(String name, String gender, String alarmTime, String safeRegionAndroid, String safeTime, String positionStatus, String personalizedPushOpen) {
        this.full_name = name;
        this.gender = gender;
        this.alarm_time = alarmTime;
        this.safe_region_android = safeRegionAndroid;
        this.safe_time = safeTime;
        this.position_status = positionStatus;
        this.personalized_push_open = personalizedPushOpen;
    }
}
