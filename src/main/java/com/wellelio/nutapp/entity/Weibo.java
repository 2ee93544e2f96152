package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Weibo account bound to the user. The app reads none of its fields, so it carries none.
 */
public class Weibo implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public Weibo() {
    }

    public static final Parcelable.Creator<Weibo> CREATOR = new Parcelable.Creator<Weibo>() {
        @Override
        public Weibo createFromParcel(Parcel source) {
            return new Weibo();
        }

        @Override
        public Weibo[] newArray(int size) {
            return new Weibo[size];
        }
    };
}
