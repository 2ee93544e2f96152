/*
 * Carries the open id of a bound WeChat account, filled by Gson from the JSON key open_id, and
 * passes it between Android components as a Parcelable.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The WeChat account bound to the user; bound when openId is not empty.
 */
public class Wechat implements Parcelable {
    @SerializedName("open_id")
    public String openId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.openId);
    }

    public Wechat() {
    }

    protected Wechat(Parcel in) {
        // Reads back the one string writeToParcel wrote, so both sides must keep the same fields
        // in the same order.
        this.openId = in.readString();
    }

    public static final Parcelable.Creator<Wechat> CREATOR = new Parcelable.Creator<Wechat>() {
        @Override
        public Wechat createFromParcel(Parcel source) {
            return new Wechat(source);
        }

        @Override
        public Wechat[] newArray(int size) {
            return new Wechat[size];
        }
    };
}
