/*
 * Holds a login name and a nickname under snake_case Gson keys, and carries both through a Parcel
 * as two strings written and read in the same order.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class QQ implements Parcelable {
    @SerializedName("login_name")
    public String loginName;
    @SerializedName("nick_name")
    public String nickName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.loginName);
        dest.writeString(this.nickName);
    }

    public QQ() {
    }

    /**
     * Reads the strings in the order writeToParcel wrote them; a null written by writeString comes
     * back as null.
     */
    protected QQ(Parcel in) {
        this.loginName = in.readString();
        this.nickName = in.readString();
    }

    public static final Parcelable.Creator<QQ> CREATOR = new Parcelable.Creator<QQ>() {
        @Override
        public QQ createFromParcel(Parcel source) {
            return new QQ(source);
        }

        @Override
        public QQ[] newArray(int size) {
            return new QQ[size];
        }
    };
}
