package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The alert settings of one mode, as the server sends them in a nut's "articleConfigs". Nut copies
 * the config of its current mode into its own fields. The field names are the JSON keys.
 */
public class NutConfig implements Parcelable {
    public int mode;
    public int twoWayAntiLost;
    public int alarm_time;
    /**
     * Alert periods as [start, end] pairs in seconds since midnight; Nut uses the first pair.
     */
    public List<List<Integer>> deviceAlertPeriod;
    public int disconnectRemind;
    public int disconnectRepeatRemind;
    public int reRemind;
    public int remindTime;
    public int disconnectRingtone;

    public NutConfig() {
    }

    public boolean isValidDeviceAlertPeriod() {
        return deviceAlertPeriod != null && !deviceAlertPeriod.isEmpty()
                && deviceAlertPeriod.get(0) != null && deviceAlertPeriod.get(0).size() >= 2;
    }

    @SuppressWarnings("unchecked")
    protected NutConfig(Parcel in) {
        this.mode = in.readInt();
        this.twoWayAntiLost = in.readInt();
        this.alarm_time = in.readInt();
        this.deviceAlertPeriod = in.readArrayList(NutConfig.class.getClassLoader());
        this.disconnectRemind = in.readInt();
        this.disconnectRepeatRemind = in.readInt();
        this.reRemind = in.readInt();
        this.remindTime = in.readInt();
        this.disconnectRingtone = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeInt(this.twoWayAntiLost);
        dest.writeInt(this.alarm_time);
        dest.writeList(this.deviceAlertPeriod);
        dest.writeInt(this.disconnectRemind);
        dest.writeInt(this.disconnectRepeatRemind);
        dest.writeInt(this.reRemind);
        dest.writeInt(this.remindTime);
        dest.writeInt(this.disconnectRingtone);
    }

    public static final Parcelable.Creator<NutConfig> CREATOR = new Parcelable.Creator<NutConfig>() {
        @Override
        public NutConfig createFromParcel(Parcel source) {
            return new NutConfig(source);
        }

        @Override
        public NutConfig[] newArray(int size) {
            return new NutConfig[size];
        }
    };
}
