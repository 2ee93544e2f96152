/*
 * Carries the account's e-mail and its verification state, filled from JSON by Gson and passed
 * between components as a Parcelable.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The account's e-mail address; state 0 is unverified and 1 verified.
 */
public class Email implements Parcelable {
    @SerializedName("email")
    public String email;
    @SerializedName("state")
    public int state;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the address and then the state. Both sides must keep this
        // order, since a Parcel keeps no field names.
        dest.writeString(this.email);
        dest.writeInt(this.state);
    }

    public Email() {
    }

    protected Email(Parcel in) {
        this.email = in.readString();
        this.state = in.readInt();
    }

    public static final Parcelable.Creator<Email> CREATOR = new Parcelable.Creator<Email>() {
        @Override
        public Email createFromParcel(Parcel source) {
            return new Email(source);
        }

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }
    };
}
