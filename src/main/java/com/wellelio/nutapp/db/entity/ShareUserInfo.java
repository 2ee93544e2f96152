package com.wellelio.nutapp.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A user a nut is shared with. Nut keeps these under the JSON key "articleShares", and the nuts
 * table stores the list as JSON through Converters.
 */
public class ShareUserInfo implements Parcelable {
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("name")
    public String name;

    public ShareUserInfo() {
    }

    protected ShareUserInfo(Parcel in) {
        this.uuid = in.readString();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<ShareUserInfo> CREATOR = new Parcelable.Creator<ShareUserInfo>() {
        @Override
        public ShareUserInfo createFromParcel(Parcel source) {
            return new ShareUserInfo(source);
        }

        @Override
        public ShareUserInfo[] newArray(int size) {
            return new ShareUserInfo[size];
        }
    };
}
