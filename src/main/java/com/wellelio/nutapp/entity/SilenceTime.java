/*
 * Holds an int switch value and a list of Silence entries, stored under the Gson keys "switch" and
 * "safeTimes". Both are passed through a Parcel, the list as a typed list that Silence.CREATOR
 * rebuilds on the reading side.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SilenceTime implements Parcelable {

    @SerializedName("switch")
    public int silenceOpen;
    @SerializedName("safeTimes")
    public ArrayList<Silence> silences;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(silenceOpen);
        // writeTypedList stores a null list as a marker, so a null silences field comes back as
        // null rather than as an empty list.
        dest.writeTypedList(silences);
    }

    public SilenceTime() {
    }

    /**
     * Reads the switch before the list, matching writeToParcel; each list element is built by
     * Silence.CREATOR through the Silence(Parcel) constructor.
     */
    protected SilenceTime(Parcel in) {
        silenceOpen = in.readInt();
        silences = in.createTypedArrayList(Silence.CREATOR);
    }

    public static final Parcelable.Creator<SilenceTime> CREATOR = new Parcelable.Creator<SilenceTime>() {
        @Override
        public SilenceTime createFromParcel(Parcel source) {
            return new SilenceTime(source);
        }

        @Override
        public SilenceTime[] newArray(int size) {
            return new SilenceTime[size];
        }
    };
}
