/*
 * Carries the account's phone number and calling code, filled from JSON by Gson and passed between
 * components as a Parcelable.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The account's phone number and its country calling code.
 */
public class Mobile implements Parcelable {
    @SerializedName("country_code")
    public String countryCode;
    @SerializedName("phone_number")
    public String phoneNumber;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both fields are strings, so writing them in a different order from the Parcel
        // constructor would not fail but would swap the country code and the number.
        dest.writeString(this.countryCode);
        dest.writeString(this.phoneNumber);
    }

    public Mobile() {
    }

    protected Mobile(Parcel in) {
        this.countryCode = in.readString();
        this.phoneNumber = in.readString();
    }

    public static final Parcelable.Creator<Mobile> CREATOR = new Parcelable.Creator<Mobile>() {
        @Override
        public Mobile createFromParcel(Parcel source) {
            return new Mobile(source);
        }

        @Override
        public Mobile[] newArray(int size) {
            return new Mobile[size];
        }
    };
}
